package auth;

/**
 * Builds the OAuth2 authorization URL that the login web view opens.
 */
public interface AuthCallback {
    String buildAuthorizationUrl();
}
