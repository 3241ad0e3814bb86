// A local stand-in for the licence and update service that LicenseManager calls at
// "https://api.example" (system property nova.api.url), used by the start command and the tests.
// It never issues a token or a licence: /v1/activate, /v1/trial and /v1/license always answer
// 403 "This device is not approved.". /v1/update (the manifest) and /v1/apk (the package) answer
// only a request that carries "Authorization: Bearer <token>", and describe the APK it was given.
// Every reply has an RFC 1123 Date header, which LicenseManager parses into "_server_time".
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LicenseService extends Stub {
    public static final String VERSION_NAME = "1.5.0";
    public static final long VERSION_CODE = 10500;
    private final byte[] apk;
    private final String sha256;

    public LicenseService(int port) throws Exception {
        this(port, null);
    }

    /** apk is the package that /v1/apk serves; null serves a generated 16 KiB zip. */
    public LicenseService(int port, Path apk) throws Exception {
        super(port);
        this.apk = apk != null ? Files.readAllBytes(apk) : defaultApk();
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(this.apk));
    }

    public String apkSha256() {
        return sha256;
    }

    /**
     * A stored (uncompressed) zip of fixed pseudo-random bytes and a fixed timestamp, so its
     * SHA-256 is the same on every run, and larger than the 10000 bytes UpdateDownloader requires.
     */
    static byte[] defaultApk() throws IOException {
        byte[] data = new byte[16384];
        new Random(10500).nextBytes(data);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("classes.dex");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        entry.setTime(1700000000000L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean bearer = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) && !auth.substring(7).isBlank();
        switch (path) {
            case "/v1/activate", "/v1/trial", "/v1/license" -> json(ex, 403, obj("error", "This device is not approved."));
            case "/v1/update", "/v1/apk" -> {
                if (!bearer) {
                    json(ex, 401, obj("error", "Activate this device to download updates."));
                } else if (path.equals("/v1/update")) {
                    json(ex, 200, obj("versionName", VERSION_NAME, "versionCode", VERSION_CODE, "sha256", sha256,
                            "size", apk.length, "url", url() + "/v1/apk"));
                } else {
                    send(ex, 200, "application/vnd.android.package-archive", apk);
                }
            }
            default -> json(ex, 404, obj("error", "Not found: " + path));
        }
    }
}
