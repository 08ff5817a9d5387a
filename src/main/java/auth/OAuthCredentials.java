/*
 * Holds one OAuth2 token pair with its timing data and the device and phone number it belongs to.
 * Only the access and refresh tokens can be replaced in place; the device id, both expiry values,
 * the last refresh time and msisdn stay as constructed, so changing them means building a new
 * instance.
 */
package auth;

/**
 * OAuth2 tokens with their expiry, for the device and phone number they were issued to.
 */
public class OAuthCredentials {

    private String accessToken;
    private String refreshToken;
    private final String deviceId;
    private final long expirationDate;
    /**
     * Kept as the string it arrived as, next to the numeric expirationDate; nothing in this class
     * parses it.
     */
    private final String expiresIn;
    private final long lastRefreshDate;
    private final String msisdn;

    public OAuthCredentials(String accessToken, String refreshToken, String deviceId, long expirationDate,
                            String expiresIn, long lastRefreshDate, String msisdn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.deviceId = deviceId;
        this.expirationDate = expirationDate;
        this.expiresIn = expiresIn;
        this.lastRefreshDate = lastRefreshDate;
        this.msisdn = msisdn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Replaces the token in this instance, so every holder of the same object sees the new one.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public long getLastRefreshDate() {
        return lastRefreshDate;
    }

    public String getMsisdn() {
        return msisdn;
    }
}
