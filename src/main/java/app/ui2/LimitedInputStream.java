/*
 * Counts the bytes a wrapped stream delivers and throws an IOException as soon as the running
 * total passes a fixed limit, so an oversized download fails while it is being read instead of
 * after all of it has been taken in. The one-argument constructor uses a limit of 83886080 bytes
 * (80 MiB), and the two-argument constructor uses the caller's limit. Single-byte and bulk reads
 * add to the same bytesRead total.
 */
package app.ui2;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends FilterInputStream {
    /**
     * 0, set by the one-argument constructor, selects the XMLTV error text. Any other value
     * selects the provider-response text. The limit check itself is the same in both modes.
     */
    public final int mode;
    public long bytesRead;
    public final long byteLimit;

    public LimitedInputStream(InputStream delegate) {
        super(delegate);
        this.mode = 0;
        this.byteLimit = 83886080L;
    }

    public LimitedInputStream(InputStream delegate, long limit) {
        super(delegate);
        this.mode = 1;
        this.byteLimit = limit;
    }

    @Override
    public final int read() throws IOException {
        int ch;
        switch (mode) {
            case 0:
                int value = super.read();
                // End of stream (-1) is passed through and is not counted.
                if (value < 0) {
                    return value;
                }
                long byteCount = ++bytesRead;
                if (byteCount <= byteLimit) {
                    return value;
                }
                throw new IOException("XMLTV stream exceeded size limit.");
            default:
                ch = super.read();
                if (ch >= 0) {
                    long positions = ++bytesRead;
                    if (positions > byteLimit) {
                        throw new IOException("Provider response exceeded the size limit.");
                    }
                }
                break;
        }
        return ch;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        long currentValue;
        long limit;
        int read;
        switch (mode) {
            case 0:
                currentValue = bytesRead;
                limit = byteLimit;
                // Requests at most one byte past the remaining allowance. With a limit of 100, 95
                // bytes already read and an 8192-byte request, only 6 bytes are requested. If all
                // 6 arrive the total becomes 101, and the exception fires without reading any
                // further.
                int readCount = (int) Math.min(length, limit - currentValue + 1);
                read = super.read(buffer, offset, readCount);
                if (read > 0) {
                    long newTotal = bytesRead + (long) read;
                    bytesRead = newTotal;
                    if (newTotal > limit) {
                        throw new IOException("XMLTV stream exceeded size limit.");
                    }
                }
                break;
            default:
                currentValue = bytesRead;
                limit = byteLimit;
                length = (int) Math.min(length, (limit - currentValue) + 1);
                read = super.read(buffer, offset, length);
                if (read > 0) {
                    long newTotal = bytesRead + (long) read;
                    bytesRead = newTotal;
                    if (newTotal > limit) {
                        throw new IOException("Provider response exceeded the size limit.");
                    }
                }
                break;
        }
        return read;
    }
}
