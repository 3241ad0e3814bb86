/*
 * Downloads an update file into the app cache directory, checks its size, completeness and SHA-256
 * digest, and reports progress and results through LicenseManager. run wraps downloadUpdate so
 * that any exception deletes the file, restores the status text, sends an ErrorEvent and clears
 * the shared downloading flag. The success path and the rejected-licence path clear that flag
 * themselves.
 */
package app.ui2;

import android.content.Context;
import android.os.SystemClock;

import app.ui.ErrorEvent;
import app.ui.StatusEvent;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public final class UpdateDownloader implements Runnable {

    public final Context context;
    public final WeakReference callbackRef;
    public final WeakReference targetRef;
    public final String expectedSha256;
    /**
     * After the checksum passes, a positive value makes LicenseManager.verifyDownloadedUpdate run.
     * Zero or a negative value skips that step.
     */
    public final long timestamp;
    /** The token sent with the download; null sends the stored licence token. */
    public final String token;

    public UpdateDownloader(Context context, WeakReference callbackRef, WeakReference targetRef,
                     String expectedSha256, long timestamp) {
        this(context, callbackRef, targetRef, expectedSha256, timestamp, null);
    }

    public UpdateDownloader(Context context, WeakReference callbackRef, WeakReference targetRef,
                     String expectedSha256, long timestamp, String token) {
        this.context = context;
        this.callbackRef = callbackRef;
        this.targetRef = targetRef;
        this.expectedSha256 = expectedSha256;
        this.timestamp = timestamp;
        this.token = token;
    }

    @Override
    public void run() {
        try {
            downloadUpdate(context, callbackRef, targetRef, expectedSha256, timestamp);
        } catch (Exception e) {
            // Same fixed path that downloadUpdate writes, so a partial or rejected file is not
            // left in the cache.
            File dst = new File(context.getCacheDir(), "nova-update.apk");
            if (dst.exists()) {
                dst.delete();
            }
            LicenseManager.showStatus(callbackRef, targetRef, "CHECK FOR UPDATE");
            LicenseManager.notifyActivity(callbackRef,
                    new ErrorEvent(LicenseManager.errorMessage(e, "Could not download the update."), 8));
            LicenseManager.downloading.set(false);
        }
    }

    void downloadUpdate(Context ctx, WeakReference callbackRef, WeakReference targetRef,
            String sha256, long timestamp) throws Exception {
        File dst = new File(ctx.getCacheDir(), "nova-update.apk");
        Request request = LicenseManager.newUpdateRequest(ctx, "/v1/apk", token != null ? token : LicenseManager.getToken(ctx)).build();
        OkHttpClient client = HttpClientHolder.client;
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // On 401 or 403 the stored licence is cleared and the server's error text, or a
            // default message, goes out as an UpdateCallback. The method returns normally, so
            // run's error handling does not fire.
            if (response.code() == 401 || response.code() == 403) {
                LicenseManager.clearLicense(ctx);
                String msg = LicenseManager.extractError(body != null ? body.string() : "", "This device is not approved.");
                LicenseManager.notifyActivity(callbackRef, new UpdateCallback(targetRef, msg, 0));
                LicenseManager.downloading.set(false);
                return;
            }
            // Any other non-2xx status becomes an exception with the server's error or the status
            // code. For example, 500 gives "The update file returned HTTP 500."
            if (response.code() < 200 || response.code() >= 300) {
                String msg = body != null ? body.string() : "";
                throw new Exception(LicenseManager.extractError(msg, "The update file returned HTTP " + response.code() + "."));
            }
            if (body == null) {
                throw new Exception("The update file was empty.");
            }
            // 300 MiB cap (314,572,800 bytes), checked against both the declared length and the
            // running total.
            final long max = 300L * 1024L * 1024L;
            if (dst.exists() && !dst.delete()) {
                throw new Exception("Could not replace the previous download.");
            }
            // contentLength is -1 when the server sends no length. Free space must then only
            // exceed the 1 MiB guard, and the progress and completeness checks below are skipped.
            long expectedBytes = body.contentLength();
            long guardBytes = 1024L * 1024L;
            if (expectedBytes > max || ctx.getCacheDir().getUsableSpace() < Math.max(0L, expectedBytes) + guardBytes) {
                throw new Exception("There is not enough space or the update file is too large.");
            }
            MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            long total = 0;
            long lastUi = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(dst)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Before each write, free space is checked against the chunk just read, so a
                    // full disk aborts the download mid-stream.
                    if (total > max || ctx.getCacheDir().getUsableSpace() < read) {
                        throw new Exception("There is not enough space or the update file is too large.");
                    }
                    out.write(buffer, 0, read);
                    hasher.update(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Progress updates at most every 250 ms, plus once when the total reaches the
                    // declared length. For example, 50 MiB of 200 MiB shows DOWNLOADING 25%.
                    if (expectedBytes > 0 && (now - lastUi >= 250 || total == expectedBytes)) {
                        LicenseManager.showStatus(callbackRef, targetRef, "DOWNLOADING " + (int) (total * 100 / expectedBytes) + "%");
                        lastUi = now;
                    }
                }
            }
            // With a known length, any byte count other than the declared one is rejected.
            if (expectedBytes >= 0 && total != expectedBytes) {
                throw new Exception("The update download was incomplete. Please retry.");
            }
            // The expected digest must be exactly 64 hex digits after trimming, in either case.
            // Null or malformed values fail before any comparison.
            if (sha256 == null || !sha256.trim().matches("(?i)[0-9a-f]{64}")) {
                throw new Exception("The update manifest has no valid SHA-256 checksum.");
            }
            if (!LicenseManager.toHex(hasher.digest()).equalsIgnoreCase(sha256.trim())) {
                if (dst.exists()) dst.delete();
                throw new Exception("The update failed its integrity check. Please retry.");
            }
            // This runs after the digest check, so a file under 10,000 bytes is refused even when
            // its checksum matches.
            if (dst.length() < 10000) {
                throw new Exception("The download was too small to be an app update.");
            }

            if (timestamp > 0) {
                LicenseManager.verifyDownloadedUpdate(ctx, dst, timestamp);
            }

            LicenseManager.showStatus(callbackRef, targetRef, "CHECK FOR UPDATE");
            LicenseManager.downloading.set(false);
            LicenseManager.notifyActivity(callbackRef, new StatusEvent(28));
        }
    }
}
