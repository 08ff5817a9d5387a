package auth;

/**
 * The credentials the app signs in with: basic (type 0) or OAuth2 tokens (type 1); -1 when
 * neither is set up. Some callers use the other names below for the same things.
 */
public abstract class Credentials {

    public static final int TYPE_BASIC = 0;
    public static final int TYPE_OAUTH = 1;

    public abstract int getCredentialsType();

    /** The basic credentials, or null when the credentials are not basic. */
    public abstract BasicCredentials getBasicCredentials();

    /** The OAuth2 credentials, or null when the credentials are not OAuth2. */
    public abstract OAuthCredentials getOAuthCredentials();

    public abstract void setBasicCredentials(BasicCredentials credentials);

    public abstract void setOAuthCredentials(OAuthCredentials credentials);

    /** Back to the default credentials of their type. */
    public abstract void reset();

    public boolean isBasic() {
        return getCredentialsType() == TYPE_BASIC;
    }

    public boolean isOAuth() {
        return getCredentialsType() == TYPE_OAUTH;
    }

    public boolean isPassword() {
        return isBasic();
    }

    public boolean isBasicAuth() {
        return isBasic();
    }

    public boolean isToken() {
        return isOAuth();
    }

    public boolean isTokenBased() {
        return isOAuth();
    }

    public BasicCredentials getPasswordCredentials() {
        return getBasicCredentials();
    }

    public int getType() {
        return getCredentialsType();
    }

    /** "basic", "oauth" or "unknown", as shown to the user. */
    public String getAuthenticationType() {
        return isBasic() ? "basic" : isOAuth() ? "oauth" : "unknown";
    }
}
