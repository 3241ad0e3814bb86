package app.ui2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper that reports the bytes read to stage 4 of a
 * LoadProgress and, when the total size is known, a 0..0.99 progress
 * fraction. Updates are throttled to once per 64 KB read.
 */
public final class ProgressInputStream extends FilterInputStream {
    public long bytesRead;
    public long lastReportedBytes;
    public final LoadProgress listener;
    public final long totalBytes;     // <= 0 = unknown

    public ProgressInputStream(InputStream src, LoadProgress listener, long totalBytes) {
        super(src);
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    @Override public final int read() throws IOException {
        int b = super.read();
        if (b >= 0) countBytes(1);
        return b;
    }

    @Override public final int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        if (n > 0) countBytes(n);
        return n;
    }

    /**
     * Reports at most once per 64 KiB read. Bytes read after the last report are never sent, and
     * the loader records the final count itself.
     */
    public final void countBytes(long delta) {
        if (delta <= 0) return;
        bytesRead += delta;
        if (bytesRead - lastReportedBytes < 64 * 1024) return;
        lastReportedBytes = bytesRead;
        LoadProgress lp = listener;
        long total = totalBytes;
        synchronized (lp) {
            if (lp.stageDone[4]) return;
            lp.stageStartTimes[4] = Math.max(0L, bytesRead);
            // Capped at 0.99 so that completion is signalled only when the stage is marked done.
            // This runs on the reading thread, hence the lock on the shared listener.
            if (total > 0) lp.stageProgress[4] = Math.min(0.99, (double) bytesRead / total);
        }
    }
}
