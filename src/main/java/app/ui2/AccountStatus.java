/*
 * Immutable record of one account check: the text shown, its colour, whether the account is
 * expired, and when the check was made. It is stored in ServiceContext.accountCache per service
 * id.
 */
package app.ui2;

/**
 * The last account check of a saved Xtream service, e.g. "Active · expires 12 Mar 2026" in the
 * active colour, kept so the settings list can show it again without asking the server each time.
 * checkedAt is the wall-clock time of the check in ms.
 */
public final class AccountStatus {
    public final String message;
    public final int color;
    public final boolean expired;
    public final long checkedAt;

    public AccountStatus(String message, int color, boolean expired, long checkedAt) {
        this.message = message;
        this.color = color;
        this.expired = expired;
        this.checkedAt = checkedAt;
    }
}
