package app.ui2;

import android.util.Log;

import org.json.JSONObject;

/**
 * Background loader that fetches a movie's vod_info from the server API
 * and then posts a {@link BackgroundTask} (type=5) back to the UI thread.
 * The info is null when loading failed.
 */
public final class MovieDetailsLoader implements Runnable {
    public final MovieBrowserView controller;
    public final String serverUrl;
    public final String username;
    public final String password;
    public final MovieItem movie;
    public final Runnable onLoaded;

    public MovieDetailsLoader(MovieBrowserView controller, String serverUrl, String username,
                              String password, MovieItem movie, Runnable onLoaded) {
        this.controller = controller;
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
        this.movie = movie;
        this.onLoaded = onLoaded;
    }

    /**
     * Runs off the UI thread and posts exactly one BackgroundTask back, with info null only when
     * the request or parsing failed.
     */
    @Override public final void run() {
        JSONObject info;
        try {
            StringBuilder vodId = new StringBuilder("vod_id:");
            // The id is the last path segment of the stream URL without its extension.
            String fileName = movie.url;
            int slash = fileName.lastIndexOf('/');
            if (slash >= 0) {
                fileName = fileName.substring(slash + 1);
            }
            int dot = fileName.lastIndexOf('.');
            String response = ProviderHelper.apiRequest(serverUrl, username, password, "get_vod_info",
                    vodId.append(dot > 0 ? fileName.substring(0, dot) : fileName).toString());
            info = new JSONObject(response).optJSONObject("info");
            if (info == null) {
                // A reply without "info" still counts as loaded and gets an empty object, which
                // keeps it apart from the null failure case.
                info = new JSONObject();
            }
        } catch (Exception e) {
            Log.w("NovaMovies", "Could not load movie details", e);
            info = null;
        }
        controller.activity.runOnUiThread(new BackgroundTask(controller, serverUrl, info, movie, onLoaded, 5));
    }
}
