package oauth;

/**
 * Where the OAuth2 sign-in starts (the authorization page the login web view opens) and the
 * redirect URL the provider sends the code and state back to.
 */
public class OAuthConfig {

    private final String authorizationUrl;
    private final String redirectUrl;

    public OAuthConfig(String authorizationUrl, String redirectUrl) {
        this.authorizationUrl = authorizationUrl;
        this.redirectUrl = redirectUrl;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
