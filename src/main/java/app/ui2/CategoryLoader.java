/*
 * Loads one category's items and passes them to the UI thread, choosing by kind between live
 * channels for a ChannelListController (kind 0) and movies for a MovieBrowserView (any other
 * kind). On success it posts a FeedUpdateTask tagged 0 for channels or 1 for movies. On failure it
 * posts a CategoriesLoaded with code 3 or 4, unless silent is set. The owner is cast before the
 * try block, so an owner that does not match its kind throws instead of reporting an error.
 */
package app.ui2;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.movies.CategoriesLoaded;

public final class CategoryLoader implements Runnable {

    public final String key;
    public final String categoryName;
    public final String endpoint;
    public final String region;
    public final String label;
    /**
     * When true, a failed load posts nothing, so the UI keeps what it already shows.
     */
    public final boolean silent;
    public final Object owner;
    public final int kind;

    public CategoryLoader(Object owner, String key, String categoryName, String endpoint,
                          String region, String label, boolean silent, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.categoryName = categoryName;
        this.endpoint = endpoint;
        this.region = region;
        this.label = label;
        this.silent = silent;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ChannelListController cv = (ChannelListController) owner;
                Activity activity = cv.activity;
                try {
                    // Any exception in this try block ends in the catch below, which drops it
                    // without logging.
                    ArrayList items = ProviderHelper.fetchLiveChannels(
                            key, categoryName, endpoint, region, label);
                    activity.runOnUiThread(
                            new FeedUpdateTask(cv, key, label, items, silent, 0));
                } catch (Exception ignored) {
                    if (!silent) {
                        activity.runOnUiThread(
                                new CategoriesLoaded(cv, key, label, 3));
                    }
                }
                break;
            }

            default: {
                MovieBrowserView mv = (MovieBrowserView) owner;
                Activity activity = mv.activity;
                try {
                    // The movie fetch takes a map of categories; a one-entry map from key to
                    // categoryName limits it to this category.
                    LinkedHashMap<String, String> single = new LinkedHashMap<String, String>();
                    single.put(key, categoryName);
                    ArrayList items = ProviderHelper.fetchMovies(
                            endpoint, region, label, single, key);
                    // Unlike the channel branch, results are tagged with endpoint and categoryName
                    // rather than key and label.
                    activity.runOnUiThread(
                            new FeedUpdateTask(mv, endpoint, categoryName, items, silent, 1));
                } catch (Exception e) {
                    Log.w("NovaMovies", "Could not load movie category " + categoryName, e);
                    if (!silent) {
                        activity.runOnUiThread(
                                new CategoriesLoaded(mv, endpoint, categoryName, 4));
                    }
                }
                break;
            }
        }
    }
}
