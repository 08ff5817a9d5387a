/*
 * Copies the three token fields from a server ValidateTokens response, then saveTo writes them
 * into a Configuration with a derived refresh time and expiry.
 */
package auth;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.ralvirex.model.ValidateTokens;

/**
 * The tokens the server issued for a validated sign-in, saved into the configuration as the
 * user's OAuth credentials. expiresIn is in seconds.
 */
public class UserTokens {

    private final String accessToken;
    private final String refreshToken;
    private final String expiresIn;

    private UserTokens(String accessToken, String refreshToken, String expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public static UserTokens from(ValidateTokens tokens) {
        return new UserTokens(tokens.getAccessToken(), tokens.getRefreshToken(), tokens.getExpiresIn());
    }

    public void saveTo(Configuration configuration) {
        // One timestamp serves as both the last-refresh date and the expiry base, so the two agree
        // exactly.
        long now = System.currentTimeMillis();
        configuration.setAccessToken(accessToken);
        configuration.setRefreshToken(refreshToken);
        configuration.setExpiresIn(expiresIn);
        configuration.setLastRefreshDate(now);
        // Seconds to milliseconds: "3600" at now = 1,000,000 gives 4,600,000; a non-numeric
        // expiresIn throws here, after the earlier setters have already run.
        configuration.setExpirationDate(now + Long.parseLong(expiresIn) * 1000L);
        configuration.notifyConfigurationChanged();
    }
}
