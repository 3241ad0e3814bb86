/*
 * Cancels an HttpCall once. The first cancel sets the call's canceled flag, cancels the
 * activation's exchange as an HttpCodec, then quietly closes the connection's socket. Later calls
 * return at once because the flag is already set.
 */
package app.license;

import codec.HttpCodec;

import java.net.Socket;

import stream.TimeoutWatchdog;

import util.IoUtils;

public final class CallCanceler extends TimeoutWatchdog {
    public final HttpCall call;

    public CallCanceler(HttpCall call) {
        this.call = call;
    }

    @Override
    public final void cancel() {
        HttpCall call = this.call;
        if (call.canceled) return;
        call.canceled = true;
        LicenseActivation activation = call.activation;
        if (activation != null) {
            ((HttpCodec) activation.exchange).cancel();
        }
        HttpConnection connection = call.connection;
        if (connection != null) {
            Socket socket = connection.socket;
            if (socket != null) {
                IoUtils.closeQuietly(socket);
            }
        }
    }
}
