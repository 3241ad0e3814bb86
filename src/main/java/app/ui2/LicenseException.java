package app.ui2;

/**
 * The license service answered, and the answer says this license may not be used. Unlike a network
 * failure, it clears the stored license.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
