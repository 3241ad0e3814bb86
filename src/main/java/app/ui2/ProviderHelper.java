/*
 * Provides static helpers for a player_api.php style media service and for the screens that show
 * its data. Requests come from buildApiRequest, which adds credentials, an action and an optional
 * filter. The JSON replies are read as streams into MovieItem lists or string arrays, and failures
 * become readable messages through httpError and checkAccountStatus. A playlist can be stored in
 * an encrypted cache file: writePlaylistCache wraps a random AES key with the keystore key from
 * getVaultKey, and readPlaylistCache reverses this. Categories must be loaded first because
 * fetchAllLiveStreams and fetchMovies map category ids through them. The rest builds themed views
 * and drawables from ThemePalette and dp sizes.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.nova.player.MainActivity;

import okhttp3.Request;
import app.media.ServiceStore;
import app.util.SortComparator;
import app.license.CachedPlaylist;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import app.util.FileNames;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.util.Util;
import okhttp3.Response;
import okhttp3.HttpUrl;

/**
 * The class is declared abstract and has only static members, so callers use it only through
 * static calls. The many one-line aliases forward to a single implementation, so a change belongs
 * in the target method.
 */
public abstract class ProviderHelper {
    /**
     * Both the playlist cache body and the enc1 values from encryptValue use this transformation,
     * each with a 128-bit GCM tag.
     */
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    // Header magic of the encrypted playlist cache file
    private static final int CACHE_MAGIC = 1313882931;
    /**
     * This is a lazily filled copy of the keystore key that getVaultKey returns. It is volatile so
     * the unlocked fast path in getVaultKey sees a fully assigned key.
     */
    public static volatile SecretKey vaultKey;
    public static volatile boolean sportsFetchRunning;
    public static final String[] SPORT_NAMES = {"Soccer", "Motorsport", "Fighting", "Rugby"};

    /**
     * Returns null when there is no usable cache. A missing file gives null, and so does any
     * unreadable, tampered or empty file, which is also deleted. The layout read here must stay in
     * step with writePlaylistCache: magic int, wrapped key string, IV string, savedAt long, then
     * the encrypted JSON object.
     */
    public static CachedPlaylist readPlaylistCache(Context context, String playlistUrl) {
        File file = playlistCacheFile(context, playlistUrl);
        if (!file.isFile()) {
            return null;
        }
        // DataInputStream reads the plain header, and the same stream then feeds
        // CipherInputStream. The header must therefore be read completely before the cipher wraps
        // it.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != CACHE_MAGIC) {
                throw new IllegalArgumentException("Unknown playlist cache format");
            }
            String wrappedKey = readHeaderString(in);
            String ivText = readHeaderString(in);
            long savedAt = in.readLong();
            // The key string was wrapped by encryptValue. A null here means keystore decryption
            // failed. A value without the enc1 prefix comes back unchanged from decryptValue.
            String keyText = decryptValue(wrappedKey);
            if (keyText == null) {
                throw new IllegalStateException("Playlist cache key could not be unwrapped");
            }
            // Flag 2 is Base64.NO_WRAP, which matches how writePlaylistCache encoded both values.
            byte[] iv = Base64.decode(ivText, 2);
            byte[] keyBytes = Base64.decode(keyText, 2);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // Mode 2 is DECRYPT_MODE. The 128-bit tag length must match the tag appended on
            // encryption, or the final read fails.
            cipher.init(2, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            try (CipherInputStream cipherIn = new CipherInputStream(in, cipher);
                 JsonReader reader = new JsonReader(new InputStreamReader(cipherIn, StandardCharsets.UTF_8))) {
                reader.beginObject();
                ArrayList<MovieItem> channels = new ArrayList<>();
                String etag = "";
                String modified = "";
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    if ("etag".equals(field)) {
                        etag = reader.nextString();
                        continue;
                    }
                    if ("modified".equals(field)) {
                        modified = reader.nextString();
                        continue;
                    }
                    if ("savedAt".equals(field)) {
                        // When the JSON body has its own savedAt, that value replaces the one read
                        // from the plain header.
                        savedAt = reader.nextLong();
                        continue;
                    }
                    if ("channels".equals(field)) {
                        readCachedChannels(reader, channels);
                        continue;
                    }
                    reader.skipValue();
                }
                reader.endObject();
                // Any token after the top-level object makes the whole file count as corrupt, not
                // only the extra data.
                if (reader.peek() != JsonToken.END_DOCUMENT) {
                    throw new IllegalArgumentException("Unexpected playlist cache data");
                }
                // Drain the stream so the GCM tag is verified
                while (cipherIn.read() != -1) {
                }
                // A cache that decrypts but holds no playable channel is treated as invalid. The
                // catch below then deletes it.
                if (channels.isEmpty()) {
                    throw new IllegalArgumentException("Playlist cache has no streams");
                }
                return new CachedPlaylist(channels, etag, modified, savedAt);
            }
        } catch (Exception | OutOfMemoryError e) {
            // Deleting on every failure, including OutOfMemoryError, stops the next start from
            // retrying the same bad file. The caller only sees null and must fetch the playlist
            // again.
            file.delete();
            return null;
        }
    }

    /**
     * Reads the channels array in the compact form writePlaylistCache produces. It appends each
     * valid entry to list and consumes the array from beginArray through endArray.
     */
    public static void readCachedChannels(JsonReader reader, ArrayList<MovieItem> list) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            String hlsUrl = null;
            String tsUrl = null;
            String name = "";
            String url = "";
            String key = "";
            String logo = "";
            String category = "";
            String epgId = "";
            String userAgent = "";
            String referrer = "";
            while (reader.hasNext()) {
                String field = reader.nextName();
                // JsonWriter writes null for null MovieItem fields. Skipping such values leaves
                // the defaults: null for hlsUrl and tsUrl, and an empty string for all other
                // fields.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                switch (field) {
                    case "c":
                        category = reader.nextString();
                        continue;
                    case "h":
                        hlsUrl = reader.nextString();
                        continue;
                    case "k":
                        key = reader.nextString();
                        continue;
                    case "n":
                        name = reader.nextString();
                        continue;
                    case "p":
                        logo = reader.nextString();
                        continue;
                    case "t":
                        tsUrl = reader.nextString();
                        continue;
                    case "u":
                        url = reader.nextString();
                        continue;
                    case "id":
                        epgId = reader.nextString();
                        continue;
                    case "ua":
                        userAgent = reader.nextString();
                        continue;
                    case "ref":
                        referrer = reader.nextString();
                        continue;
                    default:
                        reader.skipValue();
                        continue;
                }
            }
            reader.endObject();
            // An entry with an empty url or empty key is dropped silently. The other fields may
            // stay empty.
            if (!url.isEmpty() && !key.isEmpty()) {
                list.add(new MovieItem(name, url, key, logo, category, hlsUrl, tsUrl, epgId, userAgent, referrer));
            }
        }
        reader.endArray();
    }

    /**
     * Fetches one day of events for one sport and appends a compact object with the keys h, a, e
     * and l per event to out. parseGuideEntries reads this same shape back. Any non-2xx status,
     * missing body or oversized reply throws. A reply without an events array adds nothing.
     */
    public static void fetchSportsEvents(String day, String sport, JSONArray out) throws Exception {
        // The base address can be overridden through the nova.sportsdb.url system property. The
        // path and query parameters are added to whichever base is used.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(System.getProperty("nova.sportsdb.url", "https://www.thesportsdb.com") + "/api/v1/json/123/eventsday.php").newBuilder();
        urlBuilder.addQueryParameter("d", day);
        urlBuilder.addQueryParameter("s", sport);
        HttpUrl url = urlBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "NovaTV/1.4.35 (Fire TV)");
        requestBuilder.method("GET", null);
        Request request = requestBuilder.build();
        OkHttpClient client = HttpClientHolder.client;
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            ResponseBody body;
            if (code < 200 || code >= 300 || (body = response.body()) == null) {
                throw new Exception("HTTP " + code);
            }
            // contentLength is -1 when the server sends no length, and then this check passes. In
            // that case the 4 MiB bound of peekBody below is the only size limit.
            if (body.contentLength() > 4194304L) {
                throw new Exception("Response too large");
            }
            // peekBody copies at most 4194304 bytes (4 MiB) into memory. A longer body is cut off,
            // and the truncated JSON then fails to parse and throws.
            String text = response.peekBody(4194304L).string();
            JSONArray events = new JSONObject(text).optJSONArray("events");
            if (events == null) {
                return;
            }
            // The 2000 limit counts everything already in out. When the same array is passed for
            // several sports, the total across all calls stops at 2000.
            for (int i = 0; i < events.length() && out.length() < 2000; i++) {
                JSONObject event = events.optJSONObject(i);
                if (event != null) {
                    JSONObject compact = new JSONObject();
                    // cleanValue turns null or the literal text "null" into an empty string and
                    // trims, so a missing team name is stored as an empty string.
                    compact.put("h", cleanValue(event.optString("strHomeTeam", "")));
                    compact.put("a", cleanValue(event.optString("strAwayTeam", "")));
                    compact.put("e", cleanValue(event.optString("strEvent", "")));
                    compact.put("l", cleanValue(event.optString("strLeague", "")));
                    out.put(compact);
                }
            }
        }
    }

    /**
     * Reads one length-prefixed UTF-8 string from the cache header. A length outside 1 to 4096
     * throws at once, so a corrupt length cannot cause a huge allocation. A file that ends too
     * early throws EOFException from readFully.
     */
    public static String readHeaderString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > 4096) {
            throw new IllegalArgumentException("Invalid playlist cache header");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Converts the next JSON value into the org.json form (JSONObject, JSONArray, String, Long,
     * Double, Boolean or JSONObject.NULL) while the reader consumes it. depth starts at 0 for the
     * top value and grows by one per object or array level, so a value nested past 32 levels
     * throws.
     */
    public static Object readJsonValue(JsonReader reader, int depth) throws IOException, JSONException {
        if (depth > 32) {
            throw new IOException("Provider JSON is nested too deeply.");
        }
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                object.put(reader.nextName(), readJsonValue(reader, depth + 1));
            }
            reader.endObject();
            return object;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) {
                array.put(readJsonValue(reader, depth + 1));
            }
            reader.endArray();
            return array;
        }
        if (token == JsonToken.STRING) {
            return reader.nextString();
        }
        if (token == JsonToken.NUMBER) {
            // Integral numbers become Long, and anything else becomes Double. For example, "42"
            // gives 42L, while "1.5", "1e3" and a value beyond the long range go through
            // parseDouble.
            String number = reader.nextString();
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                return Double.parseDouble(number);
            }
        }
        if (token == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        }
        // Any other token throws, for example END_DOCUMENT on empty input.
        if (token != JsonToken.NULL) {
            throw new IOException("Unexpected JSON token");
        }
        reader.nextNull();
        return JSONObject.NULL;
    }

    /**
     * Builds an ordered map from category id to trimmed category name out of get_live_categories.
     * Failures from fetchCategoryList, including checked ones, pass straight through because they
     * are rethrown unchecked.
     */
    public static LinkedHashMap<String, String> fetchLiveCategories(Context context, String baseUrl, String username, String password) {
        LinkedHashMap<String, String> categories = new LinkedHashMap<>();
        JSONArray array = fetchCategoryList(context, baseUrl, username, password, "get_live_categories");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                String id = object.optString("category_id", "");
                String name = object.optString("category_name", "").trim();
                // Entries with an empty id or name are skipped. A repeated id keeps its first
                // position in the map but takes the later name.
                if (!id.isEmpty() && !name.isEmpty()) {
                    categories.put(id, name);
                }
            }
        }
        return categories;
    }

    /**
     * Reads the full get_live_streams list in a single request and keeps only the streams whose
     * category_id is a key in categories. The entries get the category name, an empty url and a
     * key built from the account, so buildLiveStream can build the real URL later.
     */
    public static ArrayList<MovieItem> fetchAllLiveStreams(String baseUrl, String username, String password,
            LinkedHashMap<String, String> categories) throws Exception {
        // accountKey ties each item key to this server and user. The same key form is built in
        // fetchLiveChannels and checked by buildLiveStream.
        String accountKey = ServiceStore.buildCacheKey(baseUrl, username);
        OkHttpClient client = HttpClientHolder.client;
        Request request = buildApiRequest(baseUrl, username, password, "get_live_streams", null);
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            ResponseBody body = response.body();
            if (body == null || code < 200 || code >= 300) {
                // peekBody reads at most 8 KiB of the error body, so httpError can show a message
                // the server put in JSON.
                throw httpError(code, body != null ? response.peekBody(8192L).string() : "");
            }
            // The whole list is read through a bound of 83886080 bytes (80 MiB), which is larger
            // than the 20 MiB used for single-category requests.
            LimitedInputStream in = new LimitedInputStream(body.byteStream(), 83886080L);
            ArrayList<MovieItem> channels = new ArrayList<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    throw new Exception("The service did not return a channel list.");
                }
                reader.beginArray();
                // The loop stops after 150000 kept channels without reading the rest of the array.
                // The reader is closed right after, so the rest of the body is never parsed.
                while (reader.hasNext() && channels.size() < 150000) {
                    // The interrupt flag is checked once per stream entry, so a cancelled
                    // background load stops within one entry by throwing InterruptedIOException.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    reader.beginObject();
                    String categoryId = "";
                    String streamId = "";
                    String name = "";
                    String epgId = "";
                    while (reader.hasNext()) {
                        String field = reader.nextName();
                        switch (field) {
                            case "stream_id":
                                streamId = readStringValue(reader);
                                break;
                            case "name":
                                name = readStringValue(reader);
                                break;
                            case "category_id":
                                categoryId = readStringValue(reader).trim();
                                break;
                            case "epg_channel_id":
                                epgId = readStringValue(reader).trim();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    // A category id that is missing from the map gives null, and the stream is
                    // then dropped. For example, with categories {"5" -> "News"}, a stream whose
                    // category_id is 7 is left out.
                    String category = categories.get(categoryId);
                    if (!streamId.isEmpty() && category != null) {
                        name = name.isEmpty() ? "Channel " + streamId : name;
                        // For stream id 42 the key is "live:" + accountKey + ":42". A stream with
                        // no name gets the title "Channel 42".
                        channels.add(new MovieItem(name, "", "live:" + accountKey + ":" + streamId, "",
                                category, null, null, epgId));
                    }
                }
            }
            return channels;
        }
    }

    /**
     * Reads one stream object and returns a MovieItem that has a direct URL plus HLS and TS
     * variants. It returns null when the object has no stream_id, and the object is consumed
     * either way.
     */
    public static MovieItem readLiveStream(JsonReader reader, String streamBaseUrl, String accountKey, String category) throws IOException {
        reader.beginObject();
        String streamId = "";
        String icon = "";
        String name = "";
        String epgId = "";
        String extension = "ts";
        while (reader.hasNext()) {
            String field = reader.nextName();
            switch (field) {
                case "container_extension":
                    extension = readStringValue(reader);
                    continue;
                case "stream_id":
                    streamId = readStringValue(reader);
                    continue;
                case "name":
                    name = readStringValue(reader);
                    continue;
                case "category_id":
                    // The value is read and discarded because the category passed in by the caller
                    // is used instead.
                    readStringValue(reader);
                    continue;
                case "epg_channel_id":
                    epgId = readStringValue(reader).trim();
                    continue;
                case "stream_icon":
                    icon = readStringValue(reader).trim();
                    continue;
                default:
                    reader.skipValue();
                    continue;
            }
        }
        reader.endObject();
        if (streamId.isEmpty()) {
            return null;
        }
        // Only absolute http or https icon addresses are kept as the logo. Any other value becomes
        // an empty string.
        String logo = !icon.startsWith("http://") && !icon.startsWith("https://") ? "" : icon;
        // Empty text or the literal "null" falls back to ts, and leading dots are removed. For
        // example, ".mkv" gives mkv, while "." is reduced to an empty string and the next line
        // changes it to ts.
        String cleanedExtension = stripLeadingDots((extension.isEmpty() || extension.equals("null") ? "ts" : extension).trim());
        String finalExtension = !cleanedExtension.isEmpty() ? cleanedExtension : "ts";
        String title = name.isEmpty() ? "Channel ".concat(streamId) : name;
        // The .ts and .m3u8 URLs are always built next to the main URL, whatever
        // container_extension said.
        String tsUrl = streamBaseUrl + streamId + ".ts";
        String hlsUrl = streamBaseUrl + streamId + ".m3u8";
        return new MovieItem(title, streamBaseUrl + streamId + "." + finalExtension, "live:" + accountKey + ":" + streamId,
                logo, category, hlsUrl, tsUrl, epgId);
    }

    /**
     * Loads the streams of one category (categoryId is sent as category_id) and tags each one with
     * the given category name. Unlike fetchAllLiveStreams, every item carries a playable URL.
     */
    public static ArrayList<MovieItem> fetchLiveChannels(String baseUrl, String username, String password, String categoryId,
            String category) throws Exception {
        String streamBaseUrl = normalizeBaseUrl(baseUrl) + "/live/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
        String accountKey = ServiceStore.buildCacheKey(baseUrl, username);
        OkHttpClient client = HttpClientHolder.client;
        Request request = buildApiRequest(baseUrl, username, password, "get_live_streams", categoryId);
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            ResponseBody body = response.body();
            LimitedInputStream in;
            if (body == null) {
                in = null;
            } else {
                in = new LimitedInputStream(body.byteStream(), 20971520L);
            }
            // A missing body and a non-2xx status are both reported through httpError. The body is
            // peeked only when it exists.
            if (in == null || code < 200 || code >= 300) {
                throw httpError(code, body == null ? "" : response.peekBody(8192L).string());
            }
            ArrayList<MovieItem> channels = new ArrayList<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    throw new Exception("The service did not return a channel list.");
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    MovieItem item = readLiveStream(reader, streamBaseUrl, accountKey, category);
                    if (item != null) {
                        channels.add(item);
                    }
                }
                reader.endArray();
            }
            return channels;
        }
    }

    /**
     * Returns one String[] per series: {series_id, trimmed name, year as text}. The list is sorted
     * with SortComparator(12). Entries without an id or a name are dropped.
     */
    public static ArrayList<String[]> fetchSeries(String baseUrl, String username, String password, String categoryId) throws Exception {
        OkHttpClient client = HttpClientHolder.client;
        Request request = buildApiRequest(baseUrl, username, password, "get_series", categoryId);
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            ResponseBody body = response.body();
            // The status is checked before the body so an error reply can still supply its JSON
            // error text.
            if (code < 200 || code >= 300) {
                throw httpError(code, body != null ? response.peekBody(8192L).string() : "");
            }
            if (body == null) {
                throw httpError(code, "");
            }
            ArrayList<String[]> series = new ArrayList<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(new LimitedInputStream(body.byteStream(), 20971520L),
                    StandardCharsets.UTF_8))) {
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    throw new IOException("The provider did not return a series list.");
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    reader.beginObject();
                    String seriesId = "";
                    String name = "";
                    String yearText = "";
                    while (reader.hasNext()) {
                        String field = reader.nextName();
                        switch (field) {
                            case "series_id":
                                seriesId = readStringValue(reader);
                                break;
                            case "name":
                                name = readStringValue(reader).trim();
                                break;
                            case "release_date":
                            case "year":
                            case "releaseDate":
                                // Of release_date, year and releaseDate, the first one present in
                                // the object is used and later ones are skipped.
                                if (yearText.isEmpty()) {
                                    yearText = readStringValue(reader);
                                } else {
                                    reader.skipValue();
                                }
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    if (!seriesId.isEmpty() && !name.isEmpty()) {
                        // The year is stored as text. Whatever TitleParser.parseYear returns for
                        // the year text is what this element holds.
                        series.add(new String[]{seriesId, name, String.valueOf(TitleParser.parseYear(yearText))});
                    }
                }
                reader.endArray();
            }
            Collections.sort(series, new SortComparator(12));
            return series;
        }
    }

    /**
     * Same mapping as fetchLiveCategories, but for get_vod_categories. The result is the
     * categories map passed to fetchMovies and readMovie.
     */
    public static LinkedHashMap<String, String> loadVodCategories(Context context, String baseUrl, String username, String password) {
        LinkedHashMap<String, String> categories = new LinkedHashMap<>();
        JSONArray array = fetchCategoryList(context, baseUrl, username, password, "get_vod_categories");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                String id = object.optString("category_id", "");
                String name = object.optString("category_name", "").trim();
                if (!id.isEmpty() && !name.isEmpty()) {
                    categories.put(id, name);
                }
            }
        }
        return categories;
    }

    /**
     * Reads one VOD object into a MovieItem whose key has the form "movie:" + accountKey + ":" +
     * id. It sets the year, the URL with extension and the category name. It returns null without
     * a stream_id.
     */
    public static MovieItem readMovie(JsonReader reader, String movieBaseUrl, String accountKey,
            LinkedHashMap<String, String> categories) throws IOException {
        reader.beginObject();
        String streamId = "";
        String extension = "mp4";
        int year = 0;
        String name = "";
        String categoryId = "";
        String categoryName = "";
        String icon = "";
        String rawExtension = "mp4";
        int releaseYear = 0;
        while (reader.hasNext()) {
            String field = reader.nextName();
            switch (field) {
                case "release_date":
                case "year":
                // release_date, year and releasedate are all accepted here. Unlike fetchSeries, a
                // later field with a positive parsed year replaces an earlier one.
                case "releasedate": {
                    int parsed = TitleParser.parseYear(readStringValue(reader));
                    if (parsed > 0) {
                        releaseYear = parsed;
                    }
                    continue;
                }
                case "container_extension":
                    rawExtension = readStringValue(reader);
                    continue;
                case "stream_id":
                    streamId = readStringValue(reader);
                    continue;
                case "name":
                    name = readStringValue(reader);
                    continue;
                case "category_name":
                    categoryName = readStringValue(reader).trim();
                    continue;
                case "category_id":
                    categoryId = readStringValue(reader);
                    continue;
                case "stream_icon":
                    icon = readStringValue(reader);
                    continue;
                default:
                    reader.skipValue();
                    continue;
            }
        }
        reader.endObject();
        if (streamId.isEmpty()) {
            return null;
        }
        // A positive year from the fields above wins. Only when none was found is the title
        // searched, and year stays 0 if that finds nothing too.
        if (releaseYear == 0) {
            // Fall back to a year written in the title
            Matcher matcher = TitleParser.trailingYearCapturePattern.matcher(name);
            if (matcher.find()) {
                year = TitleParser.parseYear(matcher.group(1));
            }
        } else {
            year = releaseYear;
        }
        // Same extension cleanup as readLiveStream, but the default is mp4. For example, "..avi"
        // gives avi.
        String cleanedExtension = stripLeadingDots((rawExtension.isEmpty() || rawExtension.equals("null") ? "mp4" : rawExtension).trim());
        if (!cleanedExtension.isEmpty()) {
            extension = cleanedExtension;
        }
        String title = name.isEmpty() ? "Movie ".concat(streamId) : name;
        // The name from the categories map wins over the object's own category_name. An empty
        // mapped name does not replace it.
        String mappedCategory = categories.get(categoryId);
        if (mappedCategory != null && !mappedCategory.isEmpty()) {
            categoryName = mappedCategory;
        }
        // With no usable name but an id such as 9, the category becomes "Category 9". With
        // neither, it stays empty.
        String category = categoryName.isEmpty() && !categoryId.isEmpty() ? "Category ".concat(categoryId) : categoryName;
        MovieItem item = new MovieItem(title, movieBaseUrl + streamId + "." + extension, "movie:" + accountKey + ":" + streamId,
                icon, category);
        item.year = year;
        return item;
    }

    /**
     * Loads the VOD list, optionally limited to one category id, through readMovie. It then sorts
     * the result with SortComparator(13), so the returned order is not the server's order.
     */
    public static ArrayList<MovieItem> fetchMovies(String baseUrl, String username, String password,
            LinkedHashMap<String, String> categories, String categoryId) throws Exception {
        String movieBaseUrl = normalizeBaseUrl(baseUrl) + "/movie/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
        String accountKey = ServiceStore.buildCacheKey(baseUrl, username);
        OkHttpClient client = HttpClientHolder.client;
        Request request = buildApiRequest(baseUrl, username, password, "get_vod_streams", categoryId);
        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            ResponseBody body = response.body();
            LimitedInputStream in;
            if (body == null) {
                in = null;
            } else {
                in = new LimitedInputStream(body.byteStream(), 20971520L);
            }
            if (in == null || code < 200 || code >= 300) {
                throw httpError(code, body == null ? "" : response.peekBody(8192L).string());
            }
            ArrayList<MovieItem> movies = new ArrayList<>();
            try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    throw new Exception("The service did not return a movie list.");
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    MovieItem item = readMovie(reader, movieBaseUrl, accountKey, categories);
                    if (item != null) {
                        movies.add(item);
                    }
                }
                reader.endArray();
            }
            Collections.sort(movies, new SortComparator(13));
            return movies;
        }
    }

    /**
     * Returns the reply body as text, read only up to 1 MiB through peekBody. Non-2xx statuses
     * throw the httpError message. action and filter may be null, and then buildApiRequest leaves
     * out those parameters.
     */
    public static String fetchApiText(String baseUrl, String username, String password, String action, String filter) throws Exception {
        OkHttpClient client = HttpClientHolder.client;
        Request request = buildApiRequest(baseUrl, username, password, action, filter);
        try (Response response = client.newCall(request).execute()) {
            String text;
            // The body is read before the status check so the error text can go into httpError. A
            // missing body counts as empty text.
            if (response.body() == null) {
                text = "";
            } else {
                text = response.peekBody(1048576L).string();
            }
            int code = response.code();
            if (code < 200 || code >= 300) {
                throw httpError(code, text);
            }
            return text;
        }
    }

    /**
     * Returns the top-level JSON array for a category action such as get_live_categories or
     * get_vod_categories. Errors are thrown without being declared, so callers without a throws
     * clause still propagate checked exceptions.
     */
    public static JSONArray fetchCategoryList(Context context, String baseUrl, String username, String password, String action) {
        try {
            OkHttpClient client = HttpClientHolder.client;
            LimitedInputStream in = null;
            Request request = buildApiRequest(baseUrl, username, password, action, null);
            try (Response response = client.newCall(request).execute()) {
                int code = response.code();
                ResponseBody body = response.body();
                // A declared length over 20971520 bytes (20 MiB) is refused before any reading. An
                // unknown length goes on under the same bound through LimitedInputStream.
                if (body != null && body.contentLength() > 20971520L) {
                    throw new IOException("The provider response is larger than 20 MB.");
                }
                if (body != null) {
                    in = new LimitedInputStream(body.byteStream(), 20971520L);
                }
                if (code < 200 || code >= 300) {
                    throw httpError(code, body != null ? response.peekBody(8192L).string() : "");
                }
                if (in == null) {
                    throw httpError(code, "");
                }
                try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    // The whole reply is parsed generically so that an object reply can be told
                    // apart from an array.
                    Object value = readJsonValue(reader, 0);
                    if (!(value instanceof JSONArray)) {
                        if (value instanceof JSONObject) {
                            // An object reply usually carries the account state.
                            // checkAccountStatus throws a more precise login or expiry message
                            // when that applies. Otherwise the generic message below is thrown.
                            checkAccountStatus((JSONObject) value, context);
                        }
                        throw new Exception("The provider did not return a live category list. Check the server address and account, or contact your provider.");
                    }
                    return (JSONArray) value;
                }
            }
        } catch (Exception e) {
            // The original exception object is rethrown unchanged. The throw keyword lets the
            // compiler treat this path as ending the method.
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls the API with no action and accepts the reply only if it is a JSON object with
     * user_info. Non-JSON text and objects without that field both give the same generic error.
     */
    public static JSONObject fetchAccountInfo(String baseUrl, String username, String password) throws Exception {
        String response = fetchApiText(baseUrl, username, password, null, null);

        try {
            JSONObject json = new JSONObject(response);
            if (json.has("user_info")) {
                return json;
            }
        } catch (JSONException ignored) {
        }
        throw new Exception("The provider returned an unexpected account response. Check the server address and account details.");
    }

    /**
     * Turns a failed reply into an Exception whose message is meant for the user. A non-empty
     * error field in a JSON body takes priority over any status code. For example, {"error":" Bad
     * login "} gives "Bad login", while a plain-text 403 gives the rejected-account message.
     */
    public static Exception httpError(int code, String body) {
        String message = "";
        try {
            message = new JSONObject(body).optString("error", "").trim();
        } catch (JSONException ignored) {
        }
        if (!message.isEmpty()) {
            return new Exception(message);
        }
        // The order of checks is 503, then 502 and 504, then 401 and 403, then 404. Every other
        // code gets the generic message that includes the number.
        if (code == 503) {
            return new Exception("The provider is temporarily unavailable (HTTP 503). Try again later or contact your provider.");
        }
        if (code != 502 && code != 504) {
            if (code != 401 && code != 403) {
                if (code == 404) {
                    return new Exception("The API address was not found (HTTP 404). Check the server address and port.");
                }
                return new Exception("The provider returned HTTP " + code
                        + ". Check the server address and account details.");
            }
            return new Exception("The provider rejected the account request (HTTP " + code
                    + "). Check the username and password.");
        }
        return new Exception("The provider's server or proxy is unavailable (HTTP " + code + "). Try again later.");
    }

    /**
     * Builds a rounded rectangle filled with color. A stroke is added only when strokeWidth is
     * positive, so 0 gives a plain fill and strokeColor is ignored. radius and strokeWidth are
     * pixels, not dp.
     */
    public static GradientDrawable roundedDrawable(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    public static int getVideoPlayer(Context context) {
        // Only a stored value of exactly 1 returns 1. A missing key or any other number, for
        // example 2, gives 0. Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("nova_playback", 0).getInt("video_player", 0) == 1 ? 1 : 0;
    }

    // Other names callers use for roundedDrawable, clearImages, getVideoPlayer, fetchSportsEvents, readHeaderString,
    // fetchApiText and fetchCategoryList.
    public static GradientDrawable roundedBackground(int color, int radius, int strokeWidth, int strokeColor) { return roundedDrawable(color, radius, strokeWidth, strokeColor); }

    public static GradientDrawable buildRoundedBackground(int color, int radius, int strokeWidth, int strokeColor) { return roundedDrawable(color, radius, strokeWidth, strokeColor); }

    public static GradientDrawable buildBorderedBackground(int color, int radius, int strokeWidth, int strokeColor) { return roundedDrawable(color, radius, strokeWidth, strokeColor); }

    public static GradientDrawable buildBorderBackground(int color, int radius, int strokeWidth, int strokeColor) { return roundedDrawable(color, radius, strokeWidth, strokeColor); }

    public static GradientDrawable createBackground(int color, int radius, int strokeWidth, int strokeColor) { return roundedDrawable(color, radius, strokeWidth, strokeColor); }

    public static void recycleImages(View view) { clearImages(view); }

    public static int getVideoPlayerPref(Context context) { return getVideoPlayer(context); }

    public static int getPlayerChoice(Context context) { return getVideoPlayer(context); }

    public static void fetchEvents(String day, String sport, JSONArray out) throws Exception { fetchSportsEvents(day, sport, out); }

    public static String readCacheString(DataInputStream in) throws IOException { return readHeaderString(in); }

    public static String apiRequest(String baseUrl, String username, String password, String action, String filter) throws Exception { return fetchApiText(baseUrl, username, password, action, filter); }

    public static JSONArray fetchCategoryArray(Context context, String baseUrl, String username, String password, String action) { return fetchCategoryList(context, baseUrl, username, password, action); }

    /**
     * Removes every leading dot and nothing else. "..mp4" becomes mp4, "mp4." is unchanged, and
     * "..." becomes an empty string.
     */
    public static String stripLeadingDots(String value) {
        int i;
        for (i = 0; i < value.length() && value.charAt(i) == '.'; i++) {
        }
        return value.substring(i);
    }

    /**
     * Gives a text view the shared button look: text color, 12 dp corners, border color as fill
     * and a 1 dp stroke in panel color. The focus listener from FocusStyleListener2 is attached.
     */
    public static void styleTextButton(Context context, TextView textView) {
        GradientDrawable background;
        textView.setTextColor(ThemePalette.textColor);
        background = roundedDrawable(ThemePalette.borderColor, dpToPx(context, 12.0f), dpToPx(context, 1.0f), ThemePalette.panelColor);
        textView.setBackground(background);
        textView.setOnFocusChangeListener(new FocusStyleListener2(context, 1));
    }

    public static TextView createLabel(Context context, String text, int textSize, int color, boolean bold) { return createTextView(context, text, textSize, color, bold); }

    /**
     * Typeface style 1 is Typeface.BOLD and 0 is NORMAL. Gravity 16 is Gravity.CENTER_VERTICAL.
     * setTextSize(float) takes scaled pixels (sp).
     */
    public static TextView createTextView(Context context, String text, int textSize, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize((float) textSize);
        textView.setTextColor(color);
        textView.setTypeface(Typeface.create("sans-serif", bold ? 1 : 0));
        textView.setGravity(16);
        return textView;
    }

    /**
     * The short form the live and library screens of PageController use for createTextView.
     */
    public static TextView label(Context context, String text, int textSize, int color, boolean bold) {
        return createTextView(context, text, textSize, color, bold);
    }

    /**
     * Keeps at most 10 files that EncryptedJsonFilter accepts in dir, never deleting keep. Files
     * are sorted ascending by the long key FileLastModifiedFunction gives, and deletion starts
     * from the front. For example, with 13 files and keep last, the first 3 are deleted.
     */
    public static void pruneCacheFiles(File dir, File keep) {
        File[] files = dir.listFiles(new EncryptedJsonFilter());
        if (files == null || files.length <= 10) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(new FileLastModifiedFunction()));
        File[] remaining = files;
        for (File candidate : files) {
            // remaining shrinks only when a delete succeeds. A file that cannot be deleted stays
            // counted and the loop moves on to the next candidate.
            if (remaining.length <= 10) {
                return;
            }
            if (!candidate.equals(keep) && candidate.delete()) {
                // A new array is built without the deleted file, so its length is the count of
                // files still present.
                remaining = (File[]) Arrays.stream(remaining).filter(new NotFileFilter(candidate)).toArray(new FileArrayFactory());
            }
        }
    }

    /**
     * Throws when the login is not accepted or the account is no longer usable, and returns
     * normally otherwise. It is called when a category request returns an object instead of an
     * array.
     */
    public static void checkAccountStatus(JSONObject account, Context context) throws Exception {
        JSONObject userInfo;
        if (account == null) {
            userInfo = null;
        } else {
            userInfo = account.optJSONObject("user_info");
        }
        // A missing user_info or an auth value other than 1 counts as a rejected login, including
        // auth given as 0 or missing.
        if (userInfo == null || userInfo.optInt("auth", 0) != 1) {
            throw new Exception("The service did not accept this login. Check the URL and account details.");
        }
        String status = userInfo.optString("status", "");
        long expiry = parseExpiry(userInfo.optString("exp_date", ""));
        // The status text is compared case-insensitively. exp_date may be in seconds or
        // milliseconds, and toMillis makes it comparable with the clock. An exp_date of 0 or one
        // that cannot be parsed never expires the account by itself.
        if ("expired".equalsIgnoreCase(status) || "banned".equalsIgnoreCase(status) || "disabled".equalsIgnoreCase(status)
                || expiry > 0L && toMillis(expiry) <= System.currentTimeMillis()) {
            // The date is added whenever a positive exp_date exists, even when the status text
            // alone caused the failure.
            String expiredOn = expiry > 0L
                    ? " It expired on " + DateFormat.getMediumDateFormat(context).format(new Date(toMillis(expiry))) + "." : "";
            throw new Exception("Your IPTV account is expired or disabled." + expiredOn + " Contact your provider.");
        }
    }

    /**
     * Writes the channel list to the encrypted cache file named after playlistUrl and then keeps
     * the cache directory at no more than 10 files. Nothing is thrown to the caller: on failure
     * the attempt is logged and both the temporary file and the final file are removed.
     */
    public static void writePlaylistCache(Context context, String playlistUrl, ArrayList<MovieItem> channels, String etag, String modified) {
        File file = playlistCacheFile(context, playlistUrl);
        File parentFile = file.getParentFile();
        File tempFile = new File(parentFile, file.getName() + ".tmp");
        // The heap figures are used only for the log line at the end.
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        try {
            long heapBefore = totalMemory - freeMemory;
            // If the cache directory cannot be created, the method returns without writing
            // anything.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                return;
            }
            // Each write gets a new random 32-byte (AES-256) key. Only the keystore-wrapped form
            // of that key is stored in the header.
            byte[] keyBytes = new byte[32];
            new SecureRandom().nextBytes(keyBytes);
            long savedAt = System.currentTimeMillis();
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // Mode 1 is ENCRYPT_MODE. No IV is given, so the provider creates one, and getIV below
            // reads it for the header.
            cipher.init(1, new SecretKeySpec(keyBytes, "AES"));
            // A null result means keystore encryption failed. The cache is then skipped rather
            // than stored.
            String wrappedKey = encryptValue(Base64.encodeToString(keyBytes, 2));
            if (wrappedKey == null) {
                return;
            }
            long peakHeap;
            try (FileOutputStream fileOut = new FileOutputStream(tempFile);
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOut))) {
                // The header order here (magic, key string, IV string, savedAt) must match the
                // reads in readPlaylistCache. Both strings are prefixed with their byte length,
                // which readHeaderString limits to 1–4096.
                out.writeInt(CACHE_MAGIC);
                Charset charset = StandardCharsets.UTF_8;
                byte[] keyHeader = wrappedKey.getBytes(charset);
                out.writeInt(keyHeader.length);
                out.write(keyHeader);
                byte[] ivHeader = Base64.encodeToString(cipher.getIV(), 2).getBytes(charset);
                out.writeInt(ivHeader.length);
                out.write(ivHeader);
                out.writeLong(savedAt);
                // The header is flushed so it lies in the file as plain bytes before the cipher
                // stream starts writing behind it.
                out.flush();
                try (CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
                     JsonWriter writer = new JsonWriter(new OutputStreamWriter(cipherOut, charset))) {
                    writer.beginObject();
                    // A null etag or modified value is stored as an empty string, so
                    // readPlaylistCache never gets null back for them.
                    writer.name("etag").value(etag == null ? "" : etag);
                    writer.name("modified").value(modified != null ? modified : "");
                    writer.name("savedAt").value(savedAt);
                    writer.name("channels").beginArray();
                    int count = 0;
                    peakHeap = heapBefore;
                    for (MovieItem item : channels) {
                        // The one- and two-letter keys must match the switch in
                        // readCachedChannels. A field not written here cannot be read back, and a
                        // key renamed only here is silently skipped on read.
                        writer.beginObject().name("n").value(item.name).name("u").value(item.url).name("k").value(item.id).name("p")
                                .value(item.imageUrl).name("c").value(item.category).name("h").value(item.hlsUrl).name("t").value(item.tsUrl)
                                .name("id").value(item.epgId).name("ua").value(item.userAgent).name("ref").value(item.referrer).endObject();
                        // Sample heap usage every 256 channels
                        if ((++count & 0xff) == 0) {
                            long used = runtime.totalMemory() - runtime.freeMemory();
                            if (used > peakHeap) {
                                peakHeap = used;
                            }
                        }
                    }
                    // Closing the writer closes CipherOutputStream. That completes GCM and appends
                    // the tag, which the drain loop in readPlaylistCache checks.
                    writer.endArray().endObject();
                }
            }
            // The file is written under a .tmp name and then renamed, so readers never see a
            // partly written cache. If the rename fails, the temp file is removed and any older
            // cache file stays in place.
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
            }
            // file is passed as the one to keep, so pruning cannot delete the cache that was just
            // written.
            pruneCacheFiles(parentFile, file);
            Log.i("NovaPlaylistCache",
                    "write channels=" + channels.size() + " heapBeforeBytes=" + heapBefore + " peakObservedHeapBytes=" + peakHeap);
        } catch (Exception | OutOfMemoryError e) {
            Log.w("NovaPlaylistCache", "Playlist cache write failed; continuing without cache.", e);
            tempFile.delete();
            file.delete();
        }
    }

    /**
     * Builds a GET request to base/player_api.php with username and password as query parameters.
     * HttpUrl does the encoding. It throws when the normalized base cannot be parsed.
     */
    public static Request buildApiRequest(String baseUrl, String username, String password, String action, String filter) throws Exception {
        HttpUrl apiUrl = HttpUrl.parse(normalizeBaseUrl(baseUrl) + "/player_api.php");
        if (apiUrl == null) {
            throw new Exception("The server address is invalid.");
        }
        HttpUrl.Builder urlBuilder = apiUrl.newBuilder();
        urlBuilder.addQueryParameter("username", username);
        urlBuilder.addQueryParameter("password", password);
        if (action != null) {
            urlBuilder.addQueryParameter("action", action);
        }
        // The filter prefix chooses the parameter. "series_id:12" gives series_id=12, "vod_id:7"
        // gives vod_id=7, and any other non-null text such as "5" gives category_id=5.
        if (filter != null && filter.startsWith("series_id:")) {
            urlBuilder.addQueryParameter("series_id", filter.substring(10));
        } else if (filter != null && filter.startsWith("vod_id:")) {
            urlBuilder.addQueryParameter("vod_id", filter.substring(7));
        } else if (filter != null) {
            urlBuilder.addQueryParameter("category_id", filter);
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "NovaTV/1.4.35 (Fire TV)");
        requestBuilder.method("GET", null);
        return requestBuilder.build();
    }

    /**
     * Builds a focusable chip with bold 14 sp text. When selected, background-colored text sits on
     * an accent fill, and otherwise normal text sits on the border color. Gravity 17 is
     * Gravity.CENTER, and the stroke is 1 dp in panel color.
     */
    public static TextView createFocusChip(Context context, String label, boolean selected) {
        int textColor;
        if (selected) {
            textColor = ThemePalette.backgroundColor;
        } else {
            textColor = ThemePalette.textColor;
        }
        TextView chip = createTextView(context, label, 14, textColor, true);
        chip.setGravity(17);
        chip.setFocusable(true);
        chip.setClickable(true);
        int fillColor;
        if (selected) {
            fillColor = ThemePalette.accentColor;
        } else {
            fillColor = ThemePalette.borderColor;
        }
        chip.setBackground(roundedDrawable(fillColor, dpToPx(context, 12.0f), dpToPx(context, 1.0f), ThemePalette.panelColor));
        chip.setOnFocusChangeListener(new FocusStyler(selected, context));
        return chip;
    }

    /**
     * The short form the live and library screens of PageController use for createFocusChip.
     */
    public static TextView button(Context context, String label, boolean selected) {
        return createFocusChip(context, label, selected);
    }

    /**
     * Cancels any Glide load for the view and clears what it shows. A null view is ignored.
     */
    public static void clearImage(ImageView imageView) {
        if (imageView != null) {
            RequestManager requestManager = Glide.with(imageView);
            requestManager.clear(imageView);
        }
    }

    /**
     * Walks the whole view tree depth-first and clears every ImageView in it, including views
     * nested inside groups.
     */
    public static void clearImages(View view) {
        if (view instanceof ImageView) {
            clearImage((ImageView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearImages(group.getChildAt(i));
            }
        }
    }

    /**
     * Returns an empty string for null or the literal text "null", and otherwise the trimmed
     * value. " null " trims to "null" but is not blanked, because the check runs before the trim.
     */
    public static String cleanValue(String value) {
        if (value == null || "null".equals(value)) {
            value = "";
        }
        return value.trim();
    }

    /**
     * Upper-cases with Locale.US, keeps only A–Z and 0–9, and cuts the result to 12 characters.
     * For example, "ab-12 cd" gives "AB12CD". Null gives an empty string.
     */
    public static String toAlphaNumericKey(CharSequence input) {
        if (input == null) {
            return "";
        }
        String upper = input.toString().toUpperCase(Locale.US);
        // Strip non-alphanumerics
        StringBuilder sb = new StringBuilder();
        for (char c : upper.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        String key = sb.toString();
        if (key.length() > 12) {
            key = key.substring(0, 12);
        }
        return key;
    }

    /**
     * Reverses encryptValue. null gives an empty string, and text without the enc1: prefix is
     * returned unchanged. Below API 23 an enc1 value gives an empty string, and any failure gives
     * null, so callers must check for null separately from empty.
     */
    public static String decryptValue(String ciphertext) {
        if (ciphertext == null) {
            return "";
        }
        if (!ciphertext.startsWith("enc1:")) {
            return ciphertext;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return "";
        }
        try {
            String base64 = ciphertext.substring("enc1:".length());
            byte[] packed = Base64.decode(base64, 2);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The first 12 bytes are the IV that encryptValue put in front. The rest is the
            // ciphertext followed by the 128-bit tag, which doFinal checks.
            GCMParameterSpec spec = new GCMParameterSpec(128, packed, 0, 12);
            cipher.init(2, getVaultKey(), spec);
            byte[] decrypted = cipher.doFinal(packed, 12, packed.length - 12);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Log.e("NovaSecureStore", "Keystore decryption failed; preserving the stored value for recovery.", e);
            // Returning null, not an empty string, lets callers keep the stored enc1 value instead
            // of overwriting it with a blank.
            return null;
        }
    }

    /**
     * Replaces a leading full country name with a short code, ignoring case and spaces between
     * words. For example, "united kingdom sports" gives "UK sports". Each pattern is anchored at
     * the start and needs a word boundary, so "Indiana" stays unchanged.
     */
    public static String normalizeCountry(String str) {
        if (str == null) {
            return "";
        }

        String trim = str.trim();
        trim = trim.replaceFirst("(?i)^MIDDLE\\s*EAST\\b", "ME");
        trim = trim.replaceFirst("(?i)^UNITED\\s*KINGDOM\\b", "UK");
        trim = trim.replaceFirst("(?i)^UNITED\\s*STATES\\b", "US");
        trim = trim.replaceFirst("(?i)^SAUDI\\s*ARABIA\\b", "KSA");
        trim = trim.replaceFirst("(?i)^UNITED\\s*ARAB\\s*EMIRATES\\b", "UAE");
        trim = trim.replaceFirst("(?i)^SOUTH\\s*AFRICA\\b", "ZA");
        trim = trim.replaceFirst("(?i)^NEW\\s*ZEALAND\\b", "NZ");
        trim = trim.replaceFirst("(?i)^NETHERLANDS\\b", "NL");
        trim = trim.replaceFirst("(?i)^GERMANY\\b", "DE");
        trim = trim.replaceFirst("(?i)^FRANCE\\b", "FR");
        trim = trim.replaceFirst("(?i)^SPAIN\\b", "ES");
        trim = trim.replaceFirst("(?i)^ITALY\\b", "IT");
        trim = trim.replaceFirst("(?i)^TURKEY\\b", "TR");
        trim = trim.replaceFirst("(?i)^PORTUGAL\\b", "PT");
        trim = trim.replaceFirst("(?i)^PAKISTAN\\b", "PK");
        trim = trim.replaceFirst("(?i)^INDIA\\b", "IN");
        trim = trim.replaceFirst("(?i)^BAHRAIN\\b", "BH");
        trim = trim.replaceFirst("(?i)^KUWAIT\\b", "KW");
        trim = trim.replaceFirst("(?i)^QATAR\\b", "QA");
        trim = trim.replaceFirst("(?i)^OMAN\\b", "OM");
        return trim.replaceFirst("(?i)^EGYPT\\b", "EG");
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 12 dp at
        // density 1.5 gives 18.5, which becomes 18, and 3 dp at density 2 gives 6.5, which becomes
        // 6.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * The short form the live and library screens of PageController use for dpToPx.
     */
    public static int dp(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * The output is "enc1:" followed by the NO_WRAP Base64 of IV plus ciphertext and tag, which
     * decryptValue reads back. null gives an empty string, and an empty string is returned as is.
     */
    public static String encryptValue(String plaintext) {
        if (plaintext == null || plaintext.isEmpty()) {
            return plaintext == null ? "" : plaintext;
        }
        if (Build.VERSION.SDK_INT < 23) {
            // Below API 23 the value is returned as plain text, without the enc1 prefix, so
            // decryptValue later returns it unchanged.
            return plaintext;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            SecretKey key = getVaultKey();
            cipher.init(1, key);
            byte[] iv = cipher.getIV();
            byte[] plainBytes = plaintext.getBytes("UTF-8");
            byte[] encrypted = cipher.doFinal(plainBytes);
            // iv + encrypted
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            String base64 = Base64.encodeToString(combined, 2);
            return "enc1:" + base64;
        } catch (Exception e) {
            Log.e("NovaSecureStore", "Keystore encryption failed; refusing to store this value in plain text.", e);
            // Returning null instead of the plain text tells the caller not to store the value at
            // all.
            return null;
        }
    }

    /**
     * Values below 10,000,000,000 are taken as seconds and multiplied by 1000, and larger ones are
     * already milliseconds. For example, 1,000,000 gives 1,000,000,000 ms.
     */
    public static long toMillis(long value) {
        long millis;
        if (value < 10000000000L) {
            millis = value * 1000L;
        } else {
            millis = value;
        }
        return millis;
    }

    /**
     * Maps a playlist URL to a fixed file under cacheDir/playlists, so the same URL always finds
     * the same cache. Only the file name is derived here, and neither the file nor the directory
     * is created.
     */
    public static File playlistCacheFile(Context context, String playlistUrl) {
        File cacheDir = context.getCacheDir();
        File dir = new File(cacheDir, "playlists");
        StringBuilder builder = new StringBuilder();
        String hash;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(playlistUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            // Only the first 16 of the 32 SHA-256 bytes are used, which gives 32 hex characters.
            for (int i = 0; i < 16; i++) {
                hex.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(digest[i] & 0xff)));
            }
            hash = hex.toString();
        } catch (Exception e) {
            // If SHA-256 is unavailable, the hex of String.hashCode is used instead, so names can
            // be shorter and collide more easily.
            hash = Integer.toHexString(playlistUrl.hashCode());
        }
        String name = FileNames.appendAll(builder, hash, ".json.enc");
        return new File(dir, name);
    }

    /**
     * Stacks three rounded layers: an outer one in text color, a ring in ringColor inset 3 dp, and
     * the fill inset a further 2 dp. Inner radii shrink by their inset so the curves stay
     * parallel, with 0 as the lowest. For example, at density 2 with radius 24 px, the ring is
     * inset 6 px with radius 18, and the fill is inset 10 px with radius 14.
     */
    public static LayerDrawable buildLayeredBackground(Context context, int fillColor, int radius, int ringColor) {
        int ring = dpToPx(context, 3.0F);
        int gap = dpToPx(context, 2.0F);
        GradientDrawable outer = roundedDrawable(ThemePalette.textColor, radius, 0, 0);
        int innerRadius = radius - ring;
        Drawable[] layers = {outer, roundedDrawable(ringColor, Math.max(0, innerRadius), 0, 0),
                roundedDrawable(fillColor, Math.max(0, innerRadius - gap), 0, 0)};
        LayerDrawable drawable = new LayerDrawable(layers);
        drawable.setLayerInset(1, ring, ring, ring, ring);
        int inset = ring + gap;
        drawable.setLayerInset(2, inset, inset, inset, inset);
        return drawable;
    }

    public static LinearLayout createHeader(MainActivity activity, ChannelListState channelListState, String title) { return buildHeader(activity, channelListState, title); }

    /**
     * Builds the horizontal top bar: NOVA logo, screen title, an optional license card, a flexible
     * spacer, a clock and an optional settings gear. The result depends on the title text and on
     * channelListState.
     */
    public static LinearLayout buildHeader(MainActivity activity, ChannelListState channelListState, String title) {
        LinearLayout header = new LinearLayout(activity);

        // Orientation 0 is HORIZONTAL and gravity 16 is CENTER_VERTICAL, so all header items sit
        // on one centered row.
        header.setOrientation(0);
        header.setGravity(16);

        // Create the NOVA logo text
        TextView logo = createTextView(activity, "NOVA", 21, ThemePalette.backgroundColor, true);

        logo.setGravity(17);
        logo.setBackground(roundedDrawable(ThemePalette.accentColor, dpToPx(activity, 12f), 0, 0));

        // The logo takes focus and clicks only once some categories or channels are cached. With
        // both caches empty it cannot be selected.
        boolean clickable = !channelListState.categoryCache.isEmpty() || !channelListState.channelCache.isEmpty();
        logo.setFocusable(clickable);
        logo.setClickable(clickable);

        logo.setOnClickListener(new HeaderClickListener(activity, 0));

        // The pivot at the left edge keeps any scale animation from the focus listener anchored to
        // the start of the row.
        logo.setPivotX(0f);
        logo.setOnFocusChangeListener(new FocusHighlighter(activity, 4));

        header.setPadding(0, dpToPx(activity, 3f), 0, dpToPx(activity, 3f));
        // Turning off child and padding clipping lets focused children draw past their bounds
        // without being cut off.
        header.setClipChildren(false);
        header.setClipToPadding(false);

        header.addView(logo, new LinearLayout.LayoutParams(dpToPx(activity, 82f), dpToPx(activity, 40f)));

        // Add the title
        TextView titleText = createTextView(activity, title, 13, ThemePalette.textMutedColor, true);
        ViewGroup.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.setMarginStart(dpToPx(activity, 15f));
        header.addView(titleText, titleParams);

        // If we are in SETTINGS mode, add the license info card
        if ("SETTINGS".equals(title)) {
            // This card is added only on the screen titled exactly SETTINGS. It stacks the license
            // summary and, when available, the license code.
            LinearLayout licenseCard = new LinearLayout(activity);
            licenseCard.setOrientation(1);
            int padX = dpToPx(activity, 12f);
            int padY = dpToPx(activity, 6f);
            licenseCard.setPaddingRelative(padX, padY, padX, padY);
            licenseCard.setBackground(roundedDrawable(ThemePalette.surfaceColor, dpToPx(activity, 12f), dpToPx(activity, 1f), ThemePalette.focusColor));

            ViewGroup.MarginLayoutParams cardParams = new LinearLayout.LayoutParams(-2, -2);
            cardParams.setMarginStart(dpToPx(activity, 14f));
            header.addView(licenseCard, cardParams);

            licenseCard.addView(createTextView(activity,
                    LicenseManager.licenseSummary(activity),
                    12,
                    ThemePalette.textColor,
                    true));

            String licenseCode = LicenseManager.licenseCode(activity);
            // This exact text means no code is available, and then the code line is left out of
            // the card.
            if (!"License code unavailable".equals(licenseCode)) {
                TextView textView = createTextView(activity, licenseCode, 11, ThemePalette.textMutedColor, true);

                textView.setSingleLine(true);

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
                textParams.topMargin = dpToPx(activity, 2f);
                licenseCard.addView(textView, textParams);
            }
        }

        // Add a spacer (flexible space) to push the clock to the right
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));

        // Add the clock
        TextClock clock = new TextClock(activity);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
        clock.setTextSize(2, 18f);
        clock.setTextColor(ThemePalette.textColor);
        clock.setTypeface(Typeface.DEFAULT_BOLD);

        // Tabular digits keep every digit the same width, so the clock does not shift as the time
        // changes.
        clock.setFontFeatureSettings("tnum");
        clock.setFocusable(false);

        ViewGroup.MarginLayoutParams clockParams = new LinearLayout.LayoutParams(-2, -2);
        clockParams.setMarginEnd(dpToPx(activity, 16f));
        header.addView(clock, clockParams);

        // Add the settings (gear) button
        int screen = channelListState.pageIndex;

        // Page indexes 3 and 4 get no settings gear. Every other page gets a 40 dp gear at the end
        // of the row.
        if (screen != 3 && screen != 4) {
            View gearIcon = new GearIconView(activity);

            gearIcon.setContentDescription("Settings");
            gearIcon.setFocusable(true);
            gearIcon.setClickable(true);

            int radius = dpToPx(activity, 12f);
            gearIcon.setBackground(roundedDrawable(ThemePalette.surfaceColor, radius, dpToPx(activity, 1f), ThemePalette.overlayColor));

            gearIcon.setOnClickListener(new HeaderClickListener(activity, 1));

            gearIcon.setOnFocusChangeListener(new FocusHighlightListener2(activity, radius));

            header.addView(gearIcon, new LinearLayout.LayoutParams(dpToPx(activity, 40f), dpToPx(activity, 40f)));
        }

        return header;
    }

    public static EditText createEditText(Context context, String hint, int inputType) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextSize(14.0f);
        editText.setTextColor(ThemePalette.textColor);
        editText.setHintTextColor(ThemePalette.textMutedColor);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setTypeface(Typeface.create("sans-serif", 0));
        editText.setBackground(roundedDrawable(ThemePalette.borderColor, dpToPx(context, 11.0f), dpToPx(context, 1.0f), ThemePalette.overlayColor));
        editText.setPaddingRelative(dpToPx(context, 16.0f), 0, dpToPx(context, 16.0f), 0);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setSelectAllOnFocus(false);
        editText.setOnFocusChangeListener(new FocusStyleListener2(context, 2));
        return editText;
    }

    /**
     * Reads the next value as text whatever its JSON type, so ids sent as numbers or strings
     * compare the same. null gives an empty string, a boolean gives "true" or "false", and an
     * object or array is skipped and gives an empty string.
     */
    public static String readStringValue(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else if (token == JsonToken.STRING) {
            return reader.nextString();
        } else if (token == JsonToken.BOOLEAN) {
            boolean flag = reader.nextBoolean();
            return String.valueOf(flag);
        } else if (token == JsonToken.NUMBER) {
            return reader.nextString();
        } else {
            reader.skipValue();
            return "";
        }
    }

    /**
     * Returns the AES key stored in the Android keystore under nova_vault_key, creating it on
     * first use, and caches it in vaultKey. Keystore errors are thrown to the caller, and
     * encryptValue and decryptValue turn them into a null result.
     */
    public static SecretKey getVaultKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        SecretKey key = vaultKey;
        if (key != null) {
            return key;
        }
        // The second check inside the lock stops two threads from both generating a key when
        // neither saw the cached value.
        synchronized (ProviderHelper.class) {
            if (vaultKey != null) {
                return vaultKey;
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs load(null) before use, because it has no file or password.
            keyStore.load(null);
            if (keyStore.containsAlias("nova_vault_key")) {
                vaultKey = (SecretKey) keyStore.getKey("nova_vault_key", null);
                return vaultKey;
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key is limited to GCM with no padding, which matches the transformation
            // constant, and its size is 256 bits.
            keyGenerator.init((new KeyGenParameterSpec.Builder("nova_vault_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding"))
                    .build());
            vaultKey = keyGenerator.generateKey();
            return vaultKey;
        }
    }

    /**
     * Swaps keys and values while keeping insertion order. When values repeat, the last key wins,
     * but the entry stays in the position where that value first appeared. For example, {a=X, b=X}
     * gives {X=b}.
     */
    public static LinkedHashMap<String, String> invertMap(LinkedHashMap<String, String> map) {
        LinkedHashMap<String, String> inverted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

    /**
     * Rebuilds a playable live item from a stored key of the form live:account:id. Only the text
     * after the last colon is used as the stream id. It returns null for keys without the live:
     * prefix or with an empty id, and a null or empty extension falls back to ts.
     */
    public static MovieItem buildLiveStream(String baseUrl, String username, String password, String key, String name,
            String category, String epgId, String extension) throws Exception {
        if (key != null && key.startsWith("live:")) {
            String streamId = key.substring(key.lastIndexOf(':') + 1);
            if (streamId.isEmpty()) {
                return null;
            }
            String streamBaseUrl = normalizeBaseUrl(baseUrl) + "/live/" + Uri.encode(username) + "/" + Uri.encode(password) + "/";
            String finalExtension = extension != null && !extension.isEmpty() ? stripLeadingDots(extension.trim()) : "ts";
            return new MovieItem(name, streamBaseUrl + streamId + "." + finalExtension, key, "", category,
                    streamBaseUrl + streamId + ".m3u8", streamBaseUrl + streamId + ".ts", epgId);
        }
        return null;
    }

    public static void loadPoster(Context context, ImageView imageView, String imageUrl) {
        // The URL is stored as the view tag so callers can tell later which image a recycled view
        // was asked to show.
        imageView.setTag(imageUrl);

        // Before layout the view has no size yet, so the request uses 360 × 540 dp.
        int width = imageView.getWidth() > 0 ? imageView.getWidth() : dpToPx(context, 360f);
        int height = imageView.getHeight() > 0 ? imageView.getHeight() : dpToPx(context, 540f);

        RequestManager requestManager = Glide.with(imageView);

        RequestBuilder<Drawable> loadOptions = requestManager.load(imageUrl).diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. This halves the memory of
        // each poster but drops transparency.
        DecodeFormat rgb565 = DecodeFormat.PREFER_RGB_565;

        RequestBuilder<Drawable> baseRequest = loadOptions.format(rgb565).override(width, height)
                .placeholder(new ColorDrawable(ThemePalette.borderColor)).error(new ColorDrawable(ThemePalette.borderColor));

        // Glide's into must run on the main thread. This call throws at once when called from any
        // other thread.
        Util.assertMainThread();

        RequestBuilder<Drawable> scaledRequest;
        // The optional transforms follow the same mapping from scale type to transform that
        // Glide's own into(ImageView) uses. They are applied to a clone so baseRequest itself is
        // left unchanged.
        if (!baseRequest.isTransformationSet() && imageView.getScaleType() != null) {
            switch (imageView.getScaleType()) {
                case CENTER_CROP:
                    scaledRequest = baseRequest.clone().optionalCenterCrop();
                    break;
                case CENTER_INSIDE:
                    scaledRequest = baseRequest.clone().optionalCenterInside();
                    break;
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                    scaledRequest = baseRequest.clone().optionalFitCenter();
                    break;
                case FIT_XY:
                    scaledRequest = baseRequest.clone().optionalCenterInside();
                    break;
                default:
                    scaledRequest = baseRequest;
                    break;
            }
        } else {
            scaledRequest = baseRequest;
        }

        Class<Bitmap> bitmapClass = Bitmap.class;
        Class resourceClass = Drawable.class;
        ImageViewTarget target;

        // The target type depends on the resource class of the request, which is Drawable here, so
        // a DrawableImageViewTarget shows the result.
        if (bitmapClass.equals(resourceClass)) {
            target = new BitmapImageViewTarget(imageView);
        } else {
            if (!Drawable.class.isAssignableFrom(resourceClass)) {
                throw new IllegalArgumentException("Unhandled class: " + resourceClass + ", try .as*(Class).transcode(ResourceTranscoder)");
            }
            target = new DrawableImageViewTarget(imageView);
        }

        scaledRequest.into(target);
    }

    public static String normalizeBaseUrl(String input) throws Exception {
        HttpUrl url = HttpUrl.parse(input == null ? "" : input.trim());
        if (url == null) {
            throw new Exception("The server address is invalid.");
        }
        return url.toString().replaceAll("/+$", "");
    }

    public static LinearLayout createRootLayout(Context context) { return createPanel(context); }
    /**
     * Builds the vertical root panel of a screen, using the theme background and padding of 42 dp
     * at start and end, 20 dp at the top and 22 dp at the bottom.
     */
    public static LinearLayout createPanel(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        layout.setPaddingRelative(dpToPx(context, 42.0F), dpToPx(context, 20.0F), dpToPx(context, 42.0F), dpToPx(context, 22.0F));
        layout.setBackgroundColor(ThemePalette.backgroundColor);
        return layout;
    }

    /**
     * The border comes from ThemePalette.paneBorder. A value of 0 or below gives no stroke, and 3
     * and above index ACCENT_PALETTE_COLORS at style - 3.
     */
    public static GradientDrawable panelBackground(Context context, int color, int radiusDp) {
        // For example, a paneBorder of 4 uses accentColors[1] with a 2 dp stroke. A computed
        // border color of 0 also leaves the stroke out.
        int style = ThemePalette.paneBorder;
        int borderColor;
        if (style == 1) {
            borderColor = ThemePalette.blendColor(0.14f, ThemePalette.borderColor, -1);
        } else if (style == 2) {
            borderColor = ThemePalette.accentColor;
        } else if (style >= 3) {
            borderColor = ThemePalette.accentColors[style - 3];
        } else {
            borderColor = 0;
        }
        return roundedDrawable(color, dpToPx(context, radiusDp), borderColor == 0 ? 0 : dpToPx(context, 2.0f), borderColor);
    }

    /**
     * Reads the compact event array that fetchSportsEvents builds back into EventInfo objects.
     * Elements that are not objects are skipped, and missing keys give empty strings. A null or
     * empty string gives an empty list.
     */
    public static ArrayList<EventInfo> parseGuideEntries(String json) {
        ArrayList<EventInfo> events = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        events.add(new EventInfo(object.optString("h", ""), object.optString("a", ""),
                                object.optString("e", ""), object.optString("l", "")));
                    }
                }
            } catch (Exception e) {
                // A parse error anywhere empties the list, so the caller gets all events or none,
                // never a partial set.
                events.clear();
            }
        }
        return events;
    }

    /**
     * Parses an expiry number and returns 0 for null, empty, the literal "null" or anything not
     * numeric. Surrounding spaces are trimmed before parsing, so " 123 " gives 123. The result may
     * be seconds or milliseconds, and toMillis converts it.
     */
    public static long parseExpiry(String value) {
        long expiry = 0L;
        if (value != null && !value.isEmpty()) {
            if (!"null".equals(value)) {
                try {
                    expiry = Long.parseLong(value.trim());
                } catch (NumberFormatException unused) {
                }
            }
        }
        return expiry;
    }

    public static void setupListFocus(ListView view) { styleList(view); }
    /**
     * Sets up a list that keeps focus on itself while showing a transparent selector. It passes an
     * accent drawable with alpha 70 to FocusHighlightListener.
     */
    public static void styleList(ListView view) {
        view.setFocusable(true);
        // 393216 is ViewGroup.FOCUS_BLOCK_DESCENDANTS, so rows never take focus themselves and key
        // navigation stays on the list.
        view.setDescendantFocusability(393216);

        ColorDrawable focusDrawable = new ColorDrawable(ThemePalette.accentWithAlpha(70));
        ColorDrawable transparentDrawable = new ColorDrawable(0);
        // The selector starts transparent. Drawing it on top means any drawable set later covers
        // the row contents.
        view.setSelector(transparentDrawable);

        view.setOnFocusChangeListener(
                new FocusHighlightListener(view, focusDrawable, transparentDrawable, 1)
        );

        view.setDrawSelectorOnTop(true);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked exception passes
        // without a throws clause. The cast is unchecked, and the original exception object leaves
        // the method unchanged.
        throw (T) thrown;
    }
}
