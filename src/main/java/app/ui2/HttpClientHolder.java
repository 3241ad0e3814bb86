package app.ui2;

import okhttp3.OkHttpClient;

/**
 * The client for the licence and update service, the provider API and the update download. It is
 * the slow preset (15 s connect, 120 s read), because the same client carries an 80 MiB channel
 * list or a 300 MiB update as well as small JSON replies.
 */
public final class HttpClientHolder {
    public static final OkHttpClient client = HttpClients.clientSlow;

    private HttpClientHolder() {
    }
}
