// A launcher for the local stand-in servers (IptvProvider, LicenseService, SportsEvents), used by
// the start command and the tests. start() puts all three on free ports of 127.0.0.1; the app is
// pointed at the licence service and the sports API by the system properties nova.api.url and
// nova.sportsdb.url (see pointApp()), and at the IPTV provider by typing iptvUrl() into its setup
// form with the username "demo" and password "demo-pass".
// Run: java -cp <classes> stubs.StandIns [iptvPort licensePort sportsPort]
package stubs;

import java.nio.file.Path;

public final class StandIns {
    public final IptvProvider iptv;
    public final LicenseService license;
    public final SportsEvents sports;

    private StandIns(IptvProvider iptv, LicenseService license, SportsEvents sports) {
        this.iptv = iptv;
        this.license = license;
        this.sports = sports;
    }

    public static StandIns start() throws Exception {
        return start(0, 0, 0, null);
    }

    /** Ports of 0 take any free port; apk is the package the update service serves (null: a generated one). */
    public static StandIns start(int iptvPort, int licensePort, int sportsPort, Path apk) throws Exception {
        IptvProvider iptv = new IptvProvider(iptvPort);
        LicenseService license = null;
        try {
            license = new LicenseService(licensePort, apk);
            return new StandIns(iptv, license, new SportsEvents(sportsPort));
        } catch (Exception e) {
            iptv.stop();
            if (license != null) license.stop();
            throw e;
        }
    }

    public String iptvUrl() {
        return iptv.url();
    }

    public String licenseUrl() {
        return license.url();
    }

    public String sportsUrl() {
        return sports.url();
    }

    /** Sets nova.api.url and nova.sportsdb.url in this JVM, for an app running in it (Robolectric). */
    public StandIns pointApp() {
        System.setProperty("nova.api.url", licenseUrl());
        System.setProperty("nova.sportsdb.url", sportsUrl());
        return this;
    }

    private static StandIns shared;

    /**
     * One set of stand-ins for every test in this class loader, started on first use and pointed at by the
     * app's settings. LicenseManager reads nova.api.url once, when its class loads, which may be before the first
     * test that asks for the stand-ins: so when the build already set that setting (pom.xml reserves a port for
     * it), the licence service takes that port.
     */
    public static synchronized StandIns shared() throws Exception {
        if (shared == null) {
            String preset = System.getProperty("nova.api.url", "");
            int licensePort = preset.startsWith("http://127.0.0.1:") ? Integer.parseInt(preset.substring(17)) : 0;
            shared = start(0, licensePort, 0, null).pointApp();
            installKeyStore();
        }
        return shared;
    }

    /** Installs the in-memory AndroidKeyStore provider (once per JVM), which the app's stored-value encryption needs. */
    public static void installKeyStore() {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public void stop() {
        iptv.stop();
        license.stop();
        sports.stop();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = new int[3];
        for (int i = 0; i < Math.min(args.length, 3); i++) ports[i] = Integer.parseInt(args[i]);
        StandIns s = start(ports[0], ports[1], ports[2], null);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("iptv     " + s.iptvUrl() + "  (demo / demo-pass; old / old-pass is expired)");
        System.out.println("license  " + s.licenseUrl() + "  (-Dnova.api.url)");
        System.out.println("sports   " + s.sportsUrl() + "  (-Dnova.sportsdb.url)");
        Thread.currentThread().join();
    }
}
