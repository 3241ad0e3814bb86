/*
 * Feeds ProviderHelper.checkAccountStatus with login replies through the message helper, which
 * turns an accepted account into null and a refusal into the thrown exception's message. Each
 * assertion compares one reply with one outcome. The cases cover the auth flag, refusing status
 * words, and exp_date in its seconds, milliseconds and no-expiry forms.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ProviderHelper.checkAccountStatus, which decides whether an Xtream login may go on. */
@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {
    /**
     * These are exact user-facing texts, and assertEquals compares whole strings, so any change of
     * wording in ProviderHelper must be mirrored here.
     */
    private static final String REFUSED = "The service did not accept this login. Check the URL and account details.";
    private static final String EXPIRED = "Your IPTV account is expired or disabled. Contact your provider.";

    /**
     * Robolectric's application context is passed through so the expiry message formats its date
     * the same way the code under test does.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginCountsOnlyWhenAuthIsOne() throws Exception {
        // A missing reply and an empty object, which has no user_info, both count as a refused
        // login.
        assertEquals(REFUSED, message(null));
        assertEquals(REFUSED, message("{}"));
        // Only auth equal to 1 passes, so 0 and 2 are both refused even with an Active status.
        assertEquals(REFUSED, message("{\"user_info\":{\"auth\":0,\"status\":\"Active\"}}"));
        assertEquals(REFUSED, message("{\"user_info\":{\"auth\":2,\"status\":\"Active\"}}"));
        assertEquals(null, message("{\"user_info\":{\"auth\":1,\"status\":\"Active\"}}"));
        // Providers often send numbers as strings.
        assertEquals(null, message("{\"user_info\":{\"auth\":\"1\",\"status\":\"Active\",\"exp_date\":null}}"));
    }

    @Test
    public void expiredBannedOrDisabledStatusIsRefusedInAnyCase() throws Exception {
        // Status words match whatever their case: EXPIRED, banned and Disabled all give the
        // expired text even though auth is 1.
        assertEquals(EXPIRED, message("{\"user_info\":{\"auth\":1,\"status\":\"EXPIRED\"}}"));
        assertEquals(EXPIRED, message("{\"user_info\":{\"auth\":1,\"status\":\"banned\"}}"));
        assertEquals(EXPIRED, message("{\"user_info\":{\"auth\":1,\"status\":\"Disabled\"}}"));
    }

    @Test
    public void expDateIsReadAsSecondsOrMillisecondsAndZeroMeansNoExpiry() throws Exception {
        // The expected text uses the context's medium date format, so it holds whatever locale the
        // test runs with.
        String expiredOn = "Your IPTV account is expired or disabled. It expired on "
                + DateFormat.getMediumDateFormat(context).format(new Date(1609459200000L)) + ". Contact your provider.";
        assertEquals(expiredOn, message(account("1609459200")));
        // The same past instant given in milliseconds must yield the identical message, so the
        // code tells the two units apart.
        assertEquals(expiredOn, message(account("1609459200000")));
        // A past exp_date wins over an "Active" status.
        long nextWeek = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        assertEquals(null, message(account(String.valueOf(nextWeek / 1000))));
        assertEquals(null, message(account(String.valueOf(nextWeek))));
        // A zero, the text null and non-numeric text are all treated as no expiry.
        assertEquals(null, message(account("0")));
        assertEquals(null, message(account("null")));
        assertEquals(null, message(account("unlimited")));
    }

    private static String account(String expDate) {
        return "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"" + expDate + "\"}}";
    }

    /** The refusal's message, or null when the account is accepted. */
    private String message(String json) throws Exception {
        try {
            // A null argument reaches checkAccountStatus as a real null, not as an empty
            // JSONObject.
            ProviderHelper.checkAccountStatus(json == null ? null : new JSONObject(json), context);
            return null;
        } catch (Exception refused) {
            // Any exception counts as a refusal, so an unexpected failure shows up as a message
            // mismatch rather than as a test error.
            return refused.getMessage();
        }
    }
}
