/*
 * Loads every episode of one series and hands the result to SeriesScreen on the UI thread. run
 * requests get_series_info and reads the "episodes" value, which may be a JSON object keyed by
 * season or an array of seasons. It turns each episode into a MovieItem with a display title, a
 * stream URL built from the server and the credentials, and a provider-scoped id. A failure or an
 * empty result becomes a message. The request id is carried along so that SeriesUpdater can drop
 * results from an older request.
 */
package app.ui2;

import android.net.Uri;
import android.util.Log;

import app.util.SortComparator;
import app.media.ServiceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SeriesLoader implements Runnable {
    public final SeriesScreen screen;
    public final String server;
    public final String user;
    public final String password;
    /**
     * Copied from SeriesScreen.requestGeneration when the loader is built, and compared with it
     * again before the result is shown.
     */
    public final int requestId;
    public final String seriesId;
    /**
     * Prefixed to every episode title. SeriesScreen strips the prefix again using the length of
     * its own categoryName.
     */
    public final String categoryName;

    public SeriesLoader(SeriesScreen instance, String server, String user, String password, String seriesId, String categoryName, int generation) {
        this.screen = instance;
        this.server = server;
        this.user = user;
        this.password = password;
        this.seriesId = seriesId;
        this.categoryName = categoryName;
        this.requestId = generation;
    }

    @Override
    public final void run() {
        String key = server;
        String key2 = user;
        String key3 = password;
        String seriesId = this.seriesId;
        String catName = categoryName;
        SeriesScreen inst = screen;
        ArrayList newEps = new ArrayList();
        String errorMsg = "";
        try {
            String seriesInfo = ProviderHelper
                .fetchApiText(key, key2, key3,
                    "get_series_info", "series_id:" + seriesId);
            // If "episodes" is missing or is neither an object nor an array, both season lists
            // stay empty and the "No episodes" message is produced.
            Object episodesContainer = new JSONObject(seriesInfo).opt("episodes");
            ArrayList orderedEpisodes = new ArrayList();
            ArrayList seasonKeys = new ArrayList();
            
            // Handle MAP-style response
            if (episodesContainer instanceof JSONObject) {
                JSONObject seasonsMap = (JSONObject) episodesContainer;
                ArrayList<String> keysList = new ArrayList<String>();
                Iterator<String> it = seasonsMap.keys();
                while (it.hasNext()) {
                    keysList.add(it.next());
                }
                // Keys are read in SortComparator(15) order, and that order becomes the order of
                // the seasons in the output.
                Collections.sort(keysList, new SortComparator(15));
                for (String str : keysList) {
                    JSONArray season = seasonsMap.optJSONArray(str);
                    if (season == null) continue;
                    int seasonNum;
                    try {
                        // A non-numeric key takes the next running position instead. For example,
                        // a key "Specials" read after two seasons becomes season 3.
                        seasonNum = Integer.parseInt(str);
                    } catch (Exception e) {
                        seasonNum = orderedEpisodes.size() + 1;
                    }
                    orderedEpisodes.add(season);
                    seasonKeys.add(seasonNum);
                }
            } else if (episodesContainer instanceof JSONArray) {
                JSONArray allSeasons = (JSONArray) episodesContainer;
                int i = 0;
                // In array form the season number is index + 1. A null entry is skipped but still
                // uses up its index, so the numbering can have gaps.
                while (i < allSeasons.length()) {
                    JSONArray orderedSection = allSeasons.optJSONArray(i);
                    if (orderedSection != null) {
                        orderedEpisodes.add(orderedSection);
                        seasonKeys.add(i + 1);
                    }
                    i++;
                }
            }
            // The user and password are URI-encoded as path segments, but the server string is
            // used as given. The result is "<server>/series/<user>/<password>/".
            String baseInfo = key + "/series/"
                + Uri.encode(key2) + "/"
                + Uri.encode(key3) + "/";
            String providerKey = ServiceStore.buildCacheKey(key, key2);
            
            // Process episodes
            for (int section = 0; section < orderedEpisodes.size(); section++) {
                JSONArray orderedSection = (JSONArray) orderedEpisodes.get(section);
                for (int epNum = 0; epNum < orderedSection.length(); epNum++) {
                    JSONObject episodeRaw = orderedSection.optJSONObject(epNum);
                    if (episodeRaw == null) continue;
                    String episodeId = episodeRaw.optString("id", "");
                    // Episodes without an id are skipped because the id forms both the stream URL
                    // and the item id.
                    if (episodeId.isEmpty()) continue;
                    String episodeExtension = episodeRaw.optString("container_extension", "mp4");
                    if (episodeExtension.isEmpty()) episodeExtension = "mp4";
                    // A missing episode_num falls back to the 1-based position within the season.
                    int episodeNumber = episodeRaw.optInt("episode_num", epNum + 1);
                    String episodeTitleRaw = episodeRaw.optString("title", "").trim();
                    // Season 1, episode 3 and an empty title give "S01  E03   Episode 3". The
                    // replaceAll below collapses it to "S01 E03 Episode 3", and it becomes "Drama
                    // · S01 E03 Episode 3" with the category "Drama". Runs of spaces inside the
                    // title collapse as well.
                    String formattedTitle = String.format(Locale.US, "S%02d  E%02d   %s", 
                        seasonKeys.get(section), episodeNumber, episodeTitleRaw.isEmpty() ? "Episode " + episodeNumber : episodeTitleRaw);
                    JSONObject episodeInfo = episodeRaw.optJSONObject("info");
                    String logoUrl = episodeInfo == null ? "" : episodeInfo.optString("movie_image", "");
                    String displayTitle = catName + " · " + formattedTitle.replaceAll("\\s{2,}", " ");
                    // For example, id 123 with extension mkv gives base + "123.mkv". An extension
                    // that is empty or missing becomes mp4.
                    String streamUrl = baseInfo + episodeId + "." + episodeExtension;
                    String itemId = providerKey + ":series:" + episodeId;
                    newEps.add(new MovieItem(displayTitle, streamUrl, itemId, logoUrl, catName));
                }
            }
            if (newEps.isEmpty()) {
                errorMsg = "No episodes were returned for this series.";
            }
        } catch (Exception e) {
            Log.w("NovaSeries", "Could not load series episodes", e);
            errorMsg = "Could not load episodes. Try again.";
        }
        int reqId = requestId;
        // Kind 0 tells SeriesUpdater to append these episodes and to check the request id.
        SeriesUpdater afterLoad = new SeriesUpdater(inst, reqId, newEps, errorMsg, 0);
        // The screen's lists and views are changed only inside this posted runnable.
        inst.activity.runOnUiThread(afterLoad);
    }
}
