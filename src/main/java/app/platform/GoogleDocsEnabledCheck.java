package app.platform;

/**
 * Tells whether the Google Docs app is installed and enabled on the device.
 */
public interface GoogleDocsEnabledCheck {
    boolean isGoogleDocsEnabled();
}
