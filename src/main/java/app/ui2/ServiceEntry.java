package app.ui2;

/**
 * One saved service: an Xtream login (server, username, password) or an M3U playlist (isM3u, the
 * playlist URL in server). id is the key it is saved and selected under, e.g. "m3u:<hash>" or
 * "http://host:8080|user" (ServiceStore.buildCacheKey). When the stored credentials could
 * not be decrypted, hasEncrypted is set, the visible fields stay empty and the encrypted* fields
 * keep the stored values, so saving the list again does not lose them and the user can re-enter
 * the login.
 */
public final class ServiceEntry {
    public final String id;
    public final String server;
    public final String username;
    public final String password;
    public final boolean isM3u;
    public final boolean allowInsecureHttp;
    public final boolean hasEncrypted;
    public final String encryptedServer;
    public final String encryptedUsername;
    public final String encryptedPassword;

    public ServiceEntry(String id, String server, String username, String password, boolean isM3u,
                        boolean allowInsecureHttp, boolean hasEncrypted, String encryptedServer,
                        String encryptedUsername, String encryptedPassword) {
        this.id = id;
        this.server = server;
        this.username = username;
        this.password = password;
        this.isM3u = isM3u;
        this.allowInsecureHttp = allowInsecureHttp;
        this.hasEncrypted = hasEncrypted;
        this.encryptedServer = encryptedServer;
        this.encryptedUsername = encryptedUsername;
        this.encryptedPassword = encryptedPassword;
    }
}
