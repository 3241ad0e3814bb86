/*
 * Loads a playlist on a background thread and posts one task back to the UI thread with the
 * outcome. A successful load hands the channel list to WorkTask. A failed https load that was not
 * a forced refresh, and whose cause chain looks like a TLS, certificate or connection failure,
 * instead offers an http form of the address through WorkTask. Every other failure goes to
 * ReselectTask with a message.
 */
package app.ui2;

import android.app.Activity;
import android.net.Uri;

import java.net.ConnectException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import app.media.WorkTask;

/** Загружает плейлист в фоне и передаёт результат в UI-поток. */
public final class PlaylistLoader implements Runnable {
    public final SourceSetupScreen owner;
    public final String url;
    public final boolean forceRefresh;
    public final String playlistName;
    public final boolean secure;
    public final LoadProgress callback;

    public PlaylistLoader(SourceSetupScreen owner, String url, boolean forceRefresh, String playlistName, boolean secure, LoadProgress callback) {
        this.owner = owner; this.url = url;
        this.forceRefresh = forceRefresh; this.playlistName = playlistName;
        this.secure = secure; this.callback = callback;
    }

    @Override
    public final void run() {
        String url = this.url;
        boolean forceRefresh = this.forceRefresh;
        String playlistName = this.playlistName;
        boolean secure = this.secure;
        LoadProgress callback = this.callback;
        SourceSetupScreen owner = this.owner;

        Activity activity = owner.activity;
        // Insecure TLS is allowed exactly when the loader is not secure, and both values are
        // passed to loadPlaylist.
        boolean allowInsecureTls = !secure;
        try {
            List<MovieItem> channels =
                    M3uPlaylistLoader.loadPlaylist(activity, url, forceRefresh, playlistName, allowInsecureTls, secure, callback);
            activity.runOnUiThread(new WorkTask(owner, callback, playlistName, channels, 5));
        } catch (Exception ex) {
            // Для https-ссылки при ошибке TLS/сертификата/соединения предлагаем http-вариант адреса.
            if (!forceRefresh && "https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                // Forced refreshes and addresses that are not https never get the http suggestion.
                boolean isTlsFailure = false;
                Throwable cur = ex;
                // Walks the exception and its causes until it finds a match or reaches the end, so
                // a wrapped SSLException still counts. ConnectException counts too, so a refused
                // https connection is also offered the http form.
                while (cur != null) {
                    if (cur instanceof SSLException
                            || cur instanceof CertificateException
                            || cur instanceof ConnectException) {
                        isTlsFailure = true;
                        break;
                    }
                    String msg = cur.getMessage();
                    if (msg != null) {
                        // Messages are matched without regard to case, so "Handshake failed"
                        // matches "handshake".
                        String low = msg.toLowerCase(Locale.US);
                        if (low.contains("ssl") || low.contains("certificate")
                                || low.contains("handshake") || low.contains("chain validation")) {
                            isTlsFailure = true;
                            break;
                        }
                    }
                    cur = cur.getCause();
                }
                if (isTlsFailure) {
                    // After the suggestion is posted, the method returns without reporting the
                    // original error.
                    String httpCandidate = M3uPlaylistLoader.normalizeHttpUrl(url);
                    activity.runOnUiThread(new WorkTask(owner, callback, httpCandidate, playlistName, 3));
                    return;
                }
            }
            // An exception without a message gets a generic text, so the UI always has something
            // to show.
            String message = ex.getMessage() == null
                    ? "Could not load this playlist."
                    : ex.getMessage();
            activity.runOnUiThread(new ReselectTask(owner, callback, message, 0));
        }
    }
}
