package app.ui2;

/**
 * The service refused this device with HTTP 401 or 403. It is a LicenseException, so a refused
 * license check clears the license instead of being treated as an offline failure.
 */
public final class DeviceNotApprovedException extends LicenseException {
    public DeviceNotApprovedException(String message) {
        super(message);
    }
}
