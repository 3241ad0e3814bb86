package app.ui2;

/**
 * One live-TV smoothness preset: how far behind the live edge playback aims to stay, and the
 * buffer durations handed to the load control. All values are in milliseconds.
 */
public final class BufferProfile {
    /** Shown in the smoothness dialog and in the Auto toast, e.g. "Balanced". */
    public final String name;
    /** Target distance from the live edge; the media item allows 5 s less and 15 s more. */
    public final int liveOffsetMs;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    public BufferProfile(String name, int liveOffsetMs, int minBufferMs, int maxBufferMs,
                         int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.name = name;
        this.liveOffsetMs = liveOffsetMs;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }
}
