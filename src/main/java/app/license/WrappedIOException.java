/*
 * Unchecked wrapper for an IOException. Both fields start as the same exception, and only
 * firstException can be reassigned later.
 */
package app.license;

import java.io.IOException;

public final class WrappedIOException extends RuntimeException {
    public IOException firstException;
    public final IOException ioException;

    public WrappedIOException(IOException firstException) {
        super(firstException);
        this.ioException = firstException;
        this.firstException = firstException;
    }
}
