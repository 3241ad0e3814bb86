/*
 * Keeps license and device state in the "nova_update" SharedPreferences and talks to the update
 * service over OkHttp. saveLicense and saveLicenseInfo store the encrypted token and code together
 * with the expiry, the server time and the elapsedRealtime of that moment; isLicensed and
 * isExpiryStillValid later rebuild the current server time from those two readings. fetchJson
 * sends requests built by newUpdateRequest, turns HTTP failures into exceptions and adds the
 * server Date as _server_time. checkForUpdate claims an atomic flag before queuing a check on a
 * single-thread executor, and verifyDownloadedUpdate matches a downloaded APK's package, version
 * and signers against the installed app.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import app.media.PendingCallback;
import app.update.UpdateCheckTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class LicenseManager {
    /**
     * Base URL for every request, taken from the nova.api.url system property when it is set.
     * newUpdateRequest appends each path to it unchanged, so paths must carry their own leading
     * slash.
     */
    private static final String UPDATE_WORKER = System.getProperty("nova.api.url", "https://api.example");
    /**
     * Each of these executors runs one task at a time, in the order the tasks were submitted.
     */
    public static final java.util.concurrent.ExecutorService updateExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    public static final java.util.concurrent.ExecutorService ioExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * checkForUpdate claims checkingForUpdate with compareAndSet, so a second call made while the
     * flag is set starts no new check; the flag has to be cleared again before a later check can
     * run.
     */
    public static final java.util.concurrent.atomic.AtomicBoolean checkingForUpdate =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    public static final java.util.concurrent.atomic.AtomicBoolean downloading =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Removes only the license keys; device_id stays, so getDeviceId keeps returning the same id
     * afterwards.
     */
    public static void clearLicense(Context context) {
        getPrefs(context).edit()
                .remove("token")
                .remove("license_code")
                .remove("license_expires_at")
                .remove("license_server_time")
                .remove("license_verified_elapsed")
                .apply();
    }

    /**
     * Drops the outcome if the activity has already been collected. Otherwise it posts an
     * ActivityCallback carrying the reference, the callback, the success flag and the message to
     * the UI thread.
     */
    public static void postOnActivity(WeakReference<Activity> activityRef, final SelectionCallback callback,
                                      boolean success, String message) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new ActivityCallback(activityRef, callback, success, message));
    }

    /**
     * Returns the stored id when it matches the allowed pattern. Otherwise it derives a new id and
     * stores it with a synchronous commit, so later calls and request headers reuse the same
     * value.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String stored = prefs.getString("device_id", "");
        if (stored != null && stored.matches("[A-Za-z0-9._:-]{8,128}")) {
            return stored;
        }
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        String id = androidId == null ? "" : androidId.trim();
        // ANDROID_ID must be 8 to 32 hex characters and must not equal the one listed value. A
        // null, blank or other value is replaced by a random UUID, whose 36 characters pass the
        // stored-id pattern on the next call.
        if (!id.matches("[A-Fa-f0-9]{8,32}")
                || "9774d56d682e549c".equals(id)) {
            id = UUID.randomUUID().toString();
        }
        prefs.edit().putString("device_id", id).commit();
        return id;
    }

    // True once the expiry has passed, judged by the server clock stored at the last verification.
    public static boolean isExpiryStillValid(Context context, String expiry) {
        // A blank, missing or literal "null" expiry counts as never expiring, so the method
        // returns false.
        if (expiry == null || expiry.trim().isEmpty() || "null".equalsIgnoreCase(expiry.trim())) {
            return false;
        }
        try {
            java.util.Date expiresAt = parseExpiry(expiry);
            SharedPreferences prefs = context.getSharedPreferences("nova_update", Context.MODE_PRIVATE);
            long serverTime = prefs.getLong("license_server_time", 0L);
            long verifiedElapsed = prefs.getLong("license_verified_elapsed", 0L);
            long nowElapsed = SystemClock.elapsedRealtime();
            // If either saved reading is missing, or elapsedRealtime is below the saved one
            // because the device restarted since, the server time cannot be estimated and the
            // license is reported as not expired.
            if (serverTime <= 0 || verifiedElapsed <= 0 || nowElapsed < verifiedElapsed) {
                return false;
            }
            // Estimated server time is the saved server time plus the elapsed time since
            // verification. For example, saved 1,000,000 ms, verified at elapsed 50,000 and now
            // 80,000 gives 1,030,000; an expiry at or before that counts as passed.
            long estimatedServerTime = serverTime + (nowElapsed - verifiedElapsed);
            return expiresAt.getTime() <= estimatedServerTime;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns "" when expiresAt is absent, JSON null, blank or the text "null". Any other value
     * comes back trimmed as its string form, so a number is returned as text.
     */
    public static String getExpiresAt(JSONObject response) {
        Object value = response.opt("expiresAt");
        String expiry = value == null ? "" : value.toString().trim();
        return value == null
                || value == JSONObject.NULL
                || expiry.isEmpty()
                || "null".equalsIgnoreCase(expiry)
                ? ""
                : expiry;
    }

    /**
     * A license counts only with a non-blank token, an expiry not yet passed by the estimated
     * server clock, a parseable expiry when one is set, and a verification within the last 24
     * hours (86,400,000 ms) of elapsed realtime. After a restart the saved reading exceeds
     * elapsedRealtime, so this returns false until a new reading is saved.
     */
    public static boolean isLicensed(Activity activity) {
        if (getToken(activity).isEmpty()) {
            return false;
        }
        String expiry = activity
                .getSharedPreferences("nova_update", Context.MODE_PRIVATE)
                .getString("license_expires_at", "");
        // isExpiryStillValid returns true for an expired license, hence false here.
        if (isExpiryStillValid(activity, expiry)) {
            return false;
        }
        if (!expiry.isEmpty()) {
            try {
                parseExpiry(expiry);
            } catch (Exception ignored) {
                return false;
            }
        }
        long nowElapsed = SystemClock.elapsedRealtime();
        long verifiedElapsed = activity
                .getSharedPreferences("nova_update", Context.MODE_PRIVATE)
                .getLong("license_verified_elapsed", 0L);
        return verifiedElapsed > 0
                && nowElapsed >= verifiedElapsed
                && nowElapsed - verifiedElapsed < 24L * 60L * 60L * 1000L;
    }

    /**
     * Writes two lowercase hex digits per byte; the 0xff mask maps negative bytes to 0–255, so
     * (byte) -1 gives "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(java.util.Locale.US, "%02x", value & 0xffL));
        }
        return builder.toString();
    }

    /**
     * API 28 and later report the 64-bit version code, and older releases fall back to the int
     * field; throws if the package lookup fails.
     */
    public static long getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ignored) {
            return "1.0";
        }
    }

    /**
     * A null or blank decrypted code yields a fixed message; otherwise the trimmed code follows a
     * "Code" label.
     */
    public static String licenseCode(Activity activity) {
        String code = ProviderHelper.decryptValue(getPrefs(activity).getString("license_code", ""));
        if (code == null || code.trim().isEmpty()) {
            return "License code unavailable";
        }
        return "Code  " + code.trim();
    }

    /**
     * Describes the stored license for display. It reports no token, no expiry (lifetime), an
     * unparseable expiry, or the expiry date as abbreviated month, day and year in the device
     * locale and time zone.
     */
    public static String licenseSummary(Activity activity) {
        if (getToken(activity).isEmpty()) {
            return "No active license";
        }
        String expiry = activity.getSharedPreferences("nova_update", Context.MODE_PRIVATE).getString("license_expires_at", "");
        if (expiry == null || expiry.trim().isEmpty() || "null".equalsIgnoreCase(expiry.trim())) {
            return "No expiry (lifetime license)";
        }
        try {
            java.util.Date date = parseExpiry(expiry);
            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.getDefault());
            return "Expires " + formatter.format(date);
        } catch (Exception ignored) {
            return "Expiry date unavailable";
        }
    }

    /**
     * Hashes each certificate to hex with SHA-256 and sorts the list, so two signer sets compare
     * equal regardless of order. digest() resets the instance, which lets one instance serve every
     * signature.
     */
    public static String[] getSignatureHashes(Signature[] signatures)
            throws java.security.NoSuchAlgorithmException {
        String[] hashes = new String[signatures.length];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int index = 0; index < signatures.length; index++) {
            hashes[index] = toHex(digest.digest(signatures[index].toByteArray()));
        }
        java.util.Arrays.sort(hashes);
        return hashes;
    }

    /**
     * Ignores an activity that has been collected or is finishing. Otherwise it wraps the callback
     * and the reference in a PendingCallback and posts it to the UI thread.
     */
    public static void notifyActivity(WeakReference<Activity> activityRef, final ActivityCallback2 callback) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new PendingCallback(activityRef, callback, 7));
    }

    /**
     * Returns the body's trimmed "error" field. A blank or missing field, or a body that is not a
     * JSON object, gives fallback instead.
     */
    public static String extractError(String body, String fallback) {
        try {
            String error = new JSONObject(body).optString("error", "").trim();
            return error.isEmpty() ? fallback : error;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Accepts four ISO-8601 layouts, with or without milliseconds and with either a literal Z read
     * as UTC or a numeric offset; anything else throws ParseException.
     */
    public static Date parseExpiry(String expiresAt) throws ParseException {
        String value = expiresAt.trim();
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
        };
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, java.util.Locale.US);
            format.setLenient(false);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // parse(String, ParsePosition) succeeds on a matching prefix, so strict parsing plus
            // this full-length check is what rejects trailing text.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new ParseException("Unsupported license expiry timestamp", 0);
    }

    /**
     * Makes a blocking OkHttp call on the calling thread, so it must not run on the main thread.
     * It returns the parsed JSON body, or an empty object for an empty body, and throws on any
     * status outside 2xx.
     */
    public static JSONObject fetchJson(
            Context context,
            String path,
            String method,
            String body,
            String token
    ) throws Exception {
        MediaType fallbackType = null;
        RequestBody requestBody = null;
        MediaType mediaType = null;
        try {
            mediaType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
        }
        // A null body leaves requestBody null, which suits GET; OkHttp's Request.Builder rejects a
        // null body for methods such as POST.
        if (body != null) {
            Charset charset = StandardCharsets.UTF_8;
            if (mediaType != null) {
                Charset declared = mediaType.charset(null);
                if (declared == null) {
                    // No charset in the media type: append UTF-8 and use the default charset.
                    String withCharset = mediaType + "; charset=utf-8";
                    try {
                        fallbackType = MediaType.get(withCharset);
                    } catch (IllegalArgumentException ignored) {
                    }
                    mediaType = fallbackType;
                } else {
                    charset = declared;
                }
            }
            byte[] bytes = body.getBytes(charset);
            int length = bytes.length;
            requestBody = RequestBody.create(bytes, mediaType, 0, length);
        }
        Request.Builder builder = newUpdateRequest(context, path, token);
        builder.method(method, requestBody);
        Request request = builder.build();
        OkHttpClient client = HttpClientHolder.client;
        // try-with-resources closes the response and frees its connection even when a status check
        // below throws.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // The whole body is read before the status check, so error responses can supply their
            // own message.
            String text = responseBody == null ? "" : responseBody.string();
            int code = response.code();
            // 401 and 403 raise DeviceNotApprovedException, a separate type from the plain
            // Exception used for other statuses outside 2xx.
            if (code == 401 || code == 403) {
                throw new DeviceNotApprovedException(extractError(text, "This device is not approved."));
            }
            if (code < 200 || code >= 300) {
                throw new Exception(extractError(text, "The update service returned HTTP " + code + "."));
            }
            JSONObject result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // The Date header is parsed strictly in the HTTP date layout and stored in
            // milliseconds as _server_time. A missing header leaves the key out, and a malformed
            // one makes fetchJson throw ParseException.
            String dateHeader = response.header("Date");
            if (dateHeader != null) {
                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                format.setLenient(false);
                Date date = format.parse(dateHeader);
                if (date != null) {
                    result.put("_server_time", date.getTime());
                }
            }
            return result;
        }
    }

    /**
     * If a check is already running, this only resets the label and returns. Otherwise it claims
     * the flag, shows a checking label and queues an UpdateCheckTask on updateExecutor with the
     * application context.
     */
    public static void checkForUpdate(WeakReference<Activity> activityRef, WeakReference labelRef) {
        if (!checkingForUpdate.compareAndSet(false, true)) {
            setButtonLabel(activityRef, labelRef, "CHECK FOR UPDATE");
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            // Releases the flag here; otherwise later calls would find it set and never start a
            // check.
            checkingForUpdate.set(false);
            return;
        }
        // The application context outlives the activity, so the queued task does not hold the
        // activity itself.
        Context appContext = activity.getApplicationContext();
        setButtonLabel(activityRef, labelRef, "CHECKING\u2026");
        updateExecutor.execute(new UpdateCheckTask(appContext, activityRef, labelRef, 1));
    }

    /**
     * Writes the encrypted token and code, the expiry, the server time and the current
     * elapsedRealtime in one synchronous commit. A failed encryption or a failed write throws
     * IllegalStateException. The elapsedRealtime saved here starts isLicensed's 24-hour window.
     */
    public static void saveLicense(
            Context context,
            String token,
            String expiresAt,
            String code,
            long serverTime
    ) {
        String encryptedToken = ProviderHelper.encryptValue(token);
        String encryptedCode = ProviderHelper.encryptValue(code == null ? "" : code);
        if (encryptedToken == null || encryptedCode == null) {
            throw new IllegalStateException("Could not securely save the license.");
        }
        if (!getPrefs(context).edit()
                .putString("token", encryptedToken)
                .putString("license_expires_at", expiresAt)
                .putString("license_code", encryptedCode)
                .putLong("license_server_time", serverTime)
                .putLong(
                        "license_verified_elapsed",
                        SystemClock.elapsedRealtime()
                )
                .commit()) {
            throw new IllegalStateException("Could not save the license.");
        }
    }

    /**
     * Works like saveLicense but keeps the existing token and writes asynchronously with apply. If
     * the code cannot be encrypted, it returns without saving anything and without signalling an
     * error.
     */
    public static void saveLicenseInfo(
            Context context,
            String expiresAt,
            String code,
            long serverTime
    ) {
        String encryptedCode = ProviderHelper.encryptValue(code == null ? "" : code);
        if (encryptedCode == null) {
            return;
        }
        getPrefs(context).edit()
                .putString("license_expires_at", expiresAt)
                .putString("license_code", encryptedCode)
                .putLong("license_server_time", serverTime)
                .putLong(
                        "license_verified_elapsed",
                        SystemClock.elapsedRealtime()
                )
                .apply();
    }

    /**
     * All license keys and device_id live in this one file, which several methods also open by
     * name directly.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("nova_update", Context.MODE_PRIVATE);
    }

    /**
     * A null decryption result becomes "", so callers can test isEmpty directly.
     */
    public static String getToken(Context context) {
        String token = ProviderHelper
                .decryptValue(getPrefs(context).getString("token", ""));
        return token != null ? token.trim() : "";
    }

    /**
     * Goes through notifyActivity, so label changes run on the UI thread and are skipped when the
     * activity has been collected or is finishing.
     */
    public static void setButtonLabel(WeakReference<Activity> activityRef, WeakReference labelRef, String label) {
        notifyActivity(activityRef, new UpdateCallback(labelRef, label, 1));
    }

    public static void showStatus(WeakReference<Activity> activityRef, WeakReference labelRef, String label) {
        setButtonLabel(activityRef, labelRef, label);
    }

    /**
     * Socket timeouts get a fixed connection hint; other errors use their own message, or fallback
     * when it is null or empty.
     */
    public static String errorMessage(Exception error, String fallback) {
        if (error instanceof java.net.SocketTimeoutException) {
            return "The update server timed out. Check your internet connection and retry.";
        }
        return error.getMessage() == null || error.getMessage().isEmpty()
                ? fallback
                : error.getMessage();
    }

    /**
     * Builds the base of every request: base URL plus path, a fixed User-Agent, a JSON Accept
     * header, device id and package name headers, and a Bearer Authorization header only when the
     * token is non-empty.
     */
    public static Request.Builder newUpdateRequest(
            Context context,
            String path,
            String token
    ) throws java.io.EOFException {
        Request.Builder builder = new Request.Builder();
        builder.url(UPDATE_WORKER.concat(path));
        builder.header("User-Agent", "NovaTV/1.4.35 (Fire TV)");
        builder.header("Accept", "application/json");
        builder.header("X-Device-Id", getDeviceId(context));
        builder.header("X-Nova-App", context.getPackageName());
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer ".concat(token));
        }
        return builder;
    }

    // Accepts the downloaded APK only if it is this package, the expected newer version and signed alike.
    public static void verifyDownloadedUpdate(Context context, File apk, long expectedVersionCode) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        int sdk = Build.VERSION.SDK_INT;
        // API 28 and later read signers through GET_SIGNING_CERTIFICATES and SigningInfo; earlier
        // releases use the signatures array.
        int flags = sdk >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        // getPackageArchiveInfo returns null for a file it cannot parse, and the check below turns
        // that into an exception.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), flags);
        long archiveVersion = 0L;
        if (archiveInfo != null) {
            archiveVersion = sdk >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode;
        }
        long installedVersion = sdk >= Build.VERSION_CODES.P
                ? installedInfo.getLongVersionCode()
                : installedInfo.versionCode;
        // For example, with 120 installed and 121 expected, the archive must be this package and
        // report exactly 121; an archive reporting 121 also fails if 121 is already installed.
        if (archiveInfo == null
                || !context.getPackageName().equals(archiveInfo.packageName)
                || archiveVersion != expectedVersionCode
                || archiveVersion <= installedVersion) {
            throw new Exception("The downloaded update has an unexpected package or version.");
        }
        Signature[] installedSigners;
        Signature[] archiveSigners;
        if (sdk >= Build.VERSION_CODES.P) {
            SigningInfo installedSigning = installedInfo.signingInfo;
            installedSigners = installedSigning == null ? null : installedSigning.getApkContentsSigners();
            SigningInfo archiveSigning = archiveInfo.signingInfo;
            archiveSigners = archiveSigning == null ? null : archiveSigning.getApkContentsSigners();
        } else {
            installedSigners = installedInfo.signatures;
            archiveSigners = archiveInfo.signatures;
        }
        // Every certificate must match, compared as sorted lists of SHA-256 hashes; a missing or
        // empty signer set on either side also fails.
        if (installedSigners == null || archiveSigners == null
                || installedSigners.length == 0 || archiveSigners.length == 0
                || !Arrays.equals(getSignatureHashes(installedSigners), getSignatureHashes(archiveSigners))) {
            throw new Exception("The downloaded update was signed by a different certificate.");
        }
    }
}
