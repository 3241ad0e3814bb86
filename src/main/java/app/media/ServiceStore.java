/*
 * Saves the user's service list and builds the keys that identify services. The constructor opens
 * the preferences only for kind 25, so saveServices works only on such an instance. The static
 * helpers build a service's key and remove an entry by that key from an in-memory list, which
 * callers then pass to saveServices.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui2.ProviderHelper;
import app.ui2.ServiceEntry;

/**
 * The saved-services store: kind 25 keeps the private "nova_services" preferences in prefs and
 * writes the service list there, with every credential encrypted.
 */
public final class ServiceStore {
    public final int kind;
    /**
     * Typed as Object and cast to SharedPreferences where it is used. Callers also read it
     * directly to store other values in the same file.
     */
    public Object prefs;

    public ServiceStore(Context context, int kindValue) {
        this.kind = kindValue;
        switch (kindValue) {
            case 25:
                // Kind 25 opens the private preferences file that saveServices writes to. Every
                // other kind leaves prefs null.
                this.prefs = context.getSharedPreferences("nova_services", 0);
                break;
            default:
                this.prefs = null;
                break;
        }
    }

    /**
     * Removes only the first entry whose id matches and stops, so later duplicates stay. An
     * entry with a null id throws NullPointerException.
     */
    public static void removeServiceById(String serviceId, List<ServiceEntry> list) {
        for (int index = 0; index < list.size(); index++) {
            // equals is called on the stored id, so a null serviceId matches nothing.
            if (((ServiceEntry) list.get(index)).id.equals(serviceId)) {
                list.remove(index);
                return;
            }
        }
    }

    /**
     * The key identifies a service across saves. The same inputs give the same key, which is how a
     * re-added service finds and replaces its old entry.
     */
    public static String buildCacheKey(String serviceType, String baseUrl) {
        // m3u sources are keyed by a hash of their host and path
        if ("m3u".equalsIgnoreCase(serviceType)) {
            // A null URL hashes the same as an empty one. If the URL cannot be parsed, the raw
            // string is hashed instead of host plus path.
            String stableUrl = baseUrl != null ? baseUrl : "";
            try {
                URI uri = URI.create(stableUrl);
                StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "");
                keyBuilder.append(uri.getRawPath() != null ? uri.getRawPath() : "");
                stableUrl = keyBuilder.toString();
            } catch (IllegalArgumentException ignored) {
            }
            try {
                byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(stableUrl.getBytes(StandardCharsets.UTF_8));
                StringBuilder hashBuilder = new StringBuilder(64);
                // The 32 digest bytes become 64 lowercase hex digits. Masking with 255 stops
                // negative bytes from printing as sign-extended values.
                for (byte b : hashBytes) {
                    hashBuilder.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
                }
                return "m3u:" + hashBuilder;
            } catch (Exception ignored) {
                // If SHA-256 is unavailable, this falls back to a shorter String.hashCode key.
                // Such keys never match the SHA-256 key for the same URL.
                return "m3u:" + Integer.toHexString(stableUrl.hashCode());
            }
        }
        String type = serviceType != null ? serviceType.trim().toLowerCase(Locale.ROOT) : "";
        String url = baseUrl != null ? baseUrl.trim() : "";
        return type + "|" + url;
    }

    /**
     * All or nothing: if any entry cannot be encrypted, the method returns false before writing
     * and the stored list is unchanged. An empty list stores "[]", replacing any previous list.
     */
    public boolean saveServices(List<ServiceEntry> list) {
        // The whole array is built before anything is written.
        JSONArray serviceArray = new JSONArray();
        for (ServiceEntry serviceEntry : list) {
            JSONObject serviceObject = new JSONObject();
            try {
                // Values already encrypted are reused as they are, so they are not encrypted
                // twice. Plaintext fields are encrypted here.
                String encryptedServer = serviceEntry.hasEncrypted && serviceEntry.encryptedServer != null ? serviceEntry.encryptedServer : ProviderHelper.encryptValue(serviceEntry.server);
                String encryptedUser = serviceEntry.hasEncrypted && serviceEntry.encryptedUsername != null ? serviceEntry.encryptedUsername : ProviderHelper.encryptValue(serviceEntry.username);
                String encryptedPass = serviceEntry.hasEncrypted && serviceEntry.encryptedPassword != null ? serviceEntry.encryptedPassword : ProviderHelper.encryptValue(serviceEntry.password);
                if (encryptedServer != null && encryptedUser != null && encryptedPass != null) {
                    serviceObject.put("server", encryptedServer);
                    serviceObject.put("username", encryptedUser);
                    serviceObject.put("password", encryptedPass);
                    // Only these five fields are written. The entry's id is not stored here.
                    serviceObject.put("type", serviceEntry.isM3u ? "m3u" : "xtream");
                    serviceObject.put("allowInsecureHttp", serviceEntry.allowInsecureHttp);
                    serviceArray.put(serviceObject);
                } else {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        // commit() writes synchronously, and its result is the return value.
        return ((SharedPreferences) prefs).edit().putString("services", serviceArray.toString()).commit();
    }

}
