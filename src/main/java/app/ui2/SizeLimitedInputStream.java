/*
 * Wraps a stream and counts bytes as they are read, throwing IOException once the total passes 20
 * MB (20,971,520 bytes); end-of-stream reads are not counted.
 */
package app.ui2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SizeLimitedInputStream extends FilterInputStream {
    public long bytesRead;

    public SizeLimitedInputStream(InputStream input) {
        super(input);
    }

    @Override
    public final int read() throws IOException {
        int value = in.read();
        if (value >= 0 && ++bytesRead > 20 * 1024 * 1024) {
            throw new IOException("Playlist is larger than 20 MB.");
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        // The count is added before the check, so the read that crosses the limit throws instead
        // of returning its bytes.
        if (count > 0 && (bytesRead += count) > 20 * 1024 * 1024) {
            throw new IOException("Playlist is larger than 20 MB.");
        }
        return count;
    }
}
