package app.util;

/**
 * Builds the short labels that name a reconnect reason or a stored file, so every caller spells a
 * prefix and its value the same way.
 */
public final class FileNames {
    private FileNames() {
    }

    /** The prefix followed by a status or error code, e.g. "http_503" or "io_error_2000". */
    public static String withCode(int code, String prefix) {
        return prefix + code;
    }

    /** The prefix followed by a playback position in ms, e.g. "live_stream_ended_pos_42000". */
    public static String withPosition(String prefix, long positionMs) {
        return prefix + positionMs;
    }

    /** The builder's text followed by two parts, e.g. "3f2a…" + ".json.enc" for a cache file. */
    public static String appendAll(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** The builder's text followed by a value and a suffix, e.g. "Lost  (" + "2004" + ")". */
    public static String appendSuffix(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
