/*
 * Static playback helpers built on the playback preferences file: the live smoothness setting,
 * URL-based format detection, a media3 media source builder and a remembered map of working
 * formats. detectFormat and buildSource both test URL endings or substrings first and fall back to
 * the library's content-type guess. workingFormats and initialized are process-wide state.
 * loadWorkingFormats fills the map from prefs once. clearWorkingFormats empties both memory and
 * prefs and marks the map as loaded, so a later load does not fill it again.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared, stateless playback helpers: stream-format detection, buffer
 * smoothness profiles, media source building and working-format
 * persistence.
 */
public abstract class PlaybackUtils {

    public static final WeakHashMap bandwidthMeters = new WeakHashMap<>();

    /* --- live-TV buffer profiles ---
     * The index doubles as the prefs value; 3 is Auto. */
    public static final BufferProfile[] smoothnessProfiles = new BufferProfile[] {
            new BufferProfile("Low", 5000, 5000, 20000, 1000, 3000),
            new BufferProfile("Balanced", 15000, 10000, 40000, 2000, 5000),
            new BufferProfile("Smooth", 30000, 20000, 60000, 3000, 8000)
    };

    /**
     * The persisted live-TV smoothness (Auto by default), clamped to
     * the Auto index.
     */
    public static int getSmoothnessProfile(Context context) {
        // A missing value gives 3 (Auto), and stored values outside 0..3 are pulled in: 7 reads as
        // 3 and -1 reads as 0.
        return Math.max(0, Math.min(3,
                context.getSharedPreferences("nova_playback", Context.MODE_PRIVATE)
                        .getInt("smoothness_profile", 3)));
    }

    public static int getBufferProfile(Context context) { return getSmoothnessProfile(context); }

    /** Guess HLS/DASH/TS/Progressive from the URL path, then from the inferred content type. */
    public static String detectFormat(String videoUrl) {
        // Checks the path, not the whole URL, so a query such as ?token=abc does not hide a .m3u8
        // ending.
        if (videoUrl == null) return "Unknown";
        String path;
        try {
            path = Uri.parse(videoUrl).getPath();
        } catch (RuntimeException unparseable) {
            path = videoUrl;
        }
        // getPath is null for an opaque URI; an empty path just skips to the content-type guess.
        if (path == null) path = "";
        path = path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "HLS";
        if (path.endsWith(".mpd")) return "DASH";
        if (path.endsWith(".ts")) return "TS";
        try {
            int type = Util.inferContentType(Uri.parse(videoUrl));
            // The library constants compared here stand for HLS (2) and DASH (0); any other
            // result, for example a plain .mp4, counts as progressive.
            if (type == 2) return "HLS";
            if (type == 0) return "DASH";
        } catch (RuntimeException unparseable) {
            // Keep the safer default below.
        }
        return "Progressive";
    }

    public static String detectStreamType(String videoUrl) { return detectFormat(videoUrl); }

    /** Persisted "what worked" source map (insertion-ordered). */
    public static final LinkedHashMap<String, String> workingFormats = new LinkedHashMap<String, String>();
    /**
     * Set once the map has been loaded or cleared; while it is true, loadWorkingFormats returns at
     * once.
     */
    public static boolean initialized;

    /**
     * Media source for a stream URL. HLS and DASH streams get the live
     * offsets of the chosen smoothness profile; the source's user agent
     * and referer are sent when set.
     */
    public static MediaSource buildSource(Context context, String url, int smoothnessProfile,
                                    MovieItem source, boolean allowCrossProtocolRedirects) {
        // Requests send the source's user agent when it has one and a fixed default otherwise, and
        // fail after 10 s to connect or 15 s to read.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setUserAgent(source != null && !source.userAgent.isEmpty()
                ? source.userAgent : "NovaTV/1.4.35 (Fire TV)");
        httpFactory.setConnectTimeoutMs(10000);
        httpFactory.setReadTimeoutMs(15000);
        httpFactory.setAllowCrossProtocolRedirects(allowCrossProtocolRedirects);
        String mimeType = null;
        if (source != null && !source.referrer.isEmpty()) {
            Map headers = Collections.singletonMap("Referer", source.referrer);
            httpFactory.setDefaultRequestProperties(headers);
        }
        // DefaultDataSource wraps the HTTP factory, so non-HTTP URIs such as local files can also
        // be read.
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpFactory);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // Retries a failing load up to 4 times before it reports an error.
        mediaSourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(4));
        List streamKeys = Collections.emptyList();
        MediaItem.LiveConfiguration.Builder liveConfig = new MediaItem.LiveConfiguration.Builder();
        Uri uri;
        if (url == null) {
            uri = null;
        } else {
            uri = Uri.parse(url);
        }
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath();
        Locale locale = Locale.ROOT;
        String lowerUrl = url.toLowerCase(locale);
        // Unlike detectFormat, this finds .m3u8 or .mpd anywhere in the URL, query included, so
        // index.m3u8?x=1 still counts as HLS.
        boolean isHls = lowerUrl.contains(".m3u8")
                || (path != null && path.toLowerCase(locale).contains(".m3u8"));
        boolean isDash = lowerUrl.contains(".mpd")
                || (path != null && path.toLowerCase(locale).contains(".mpd"));
        if (!isHls && !isDash) {
            try {
                int type = Util.inferContentType(parsed);
                isHls = type == 2;
                isDash = type == 0;
            } catch (RuntimeException unparseable) {
                // Fall back to a progressive source.
            }
        }
        // An explicit MIME type makes the factory build an HLS or DASH source; for progressive
        // streams it stays null and the factory decides from the URI.
        if (isHls) {
            mimeType = "application/x-mpegURL";
        } else if (isDash) {
            mimeType = "application/dash+xml";
        }
        if (isHls || isDash) {
            // Only 0..2 index the array, so a stored 3 (Auto) that reaches here selects index 2,
            // Smooth.
            BufferProfile profile = smoothnessProfiles[Math.max(0, Math.min(2, smoothnessProfile))];
            MediaItem.LiveConfiguration.Builder liveBuilder = new MediaItem.LiveConfiguration.Builder();
            int offset = profile.liveOffsetMs;
            liveBuilder.setTargetOffsetMs(offset);
            // The allowed range is the offset minus 5 s (never below 0) up to the offset plus 15
            // s; an offset of 3000 ms gives 0 to 18000 ms.
            liveBuilder.setMinOffsetMs(Math.max(0, offset - 5000));
            liveBuilder.setMaxOffsetMs(profile.liveOffsetMs + 15000);
            // Playing up to 3% faster or slower lets the player drift back toward the target
            // offset.
            liveBuilder.setMinPlaybackSpeed(0.97F);
            liveBuilder.setMaxPlaybackSpeed(1.03F);
            liveConfig = liveBuilder;
        }
        // Progressive streams keep the default, empty live configuration from liveConfig.
        MediaItem item = new MediaItem.Builder().setUri(uri).setMimeType(mimeType).setStreamKeys(streamKeys)
                .setLiveConfiguration(liveConfig.build()).build();
        return mediaSourceFactory.createMediaSource(item);
    }

    /** Reset the persisted working formats map for a new provider. */
    public static void clearWorkingFormats(Context context) {
        synchronized (workingFormats) {
            workingFormats.clear();
            initialized = true;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                "nova_playback", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
                .remove("working_formats")
                .remove("working_format_order");
        // Also removes any other key with the working_format_ prefix; all removals go through one
        // editor, and apply writes them asynchronously.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("working_format_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void resetWorkingFormats(Context context) { clearWorkingFormats(context); }

    public static void loadWorkingFormats(Context context) {
        // Loads at most once per process, and not at all after a clear.
        if (initialized) return;
        initialized = true;
        try {
            // A missing entry parses as an empty object, which leaves the map empty.
            JSONObject obj = new JSONObject(context.getSharedPreferences(
                    "nova_playback", Context.MODE_PRIVATE)
                    .getString("working_formats", "{}"));
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                workingFormats.put(key, obj.optString(key, ""));
            }
        } catch (JSONException corrupt) {
            // A malformed stored value leaves the map empty and does not fail the caller.
            workingFormats.clear();
        }
    }

}
