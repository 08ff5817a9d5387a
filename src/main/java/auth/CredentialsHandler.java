package auth;

/**
 * Basic credentials held in memory only, for a call made with credentials that are not (yet)
 * the stored ones, such as the sign-up check of a new account. reset drops them.
 */
public class CredentialsHandler extends Credentials {

    private BasicCredentials basicCredentials;

    public CredentialsHandler(BasicCredentials basicCredentials) {
        this.basicCredentials = basicCredentials;
    }

    @Override
    public int getCredentialsType() {
        return basicCredentials != null ? TYPE_BASIC : -1;
    }

    @Override
    public BasicCredentials getBasicCredentials() {
        return basicCredentials;
    }

    @Override
    public OAuthCredentials getOAuthCredentials() {
        return null;
    }

    @Override
    public void setBasicCredentials(BasicCredentials credentials) {
        this.basicCredentials = credentials;
    }

    @Override
    public void setOAuthCredentials(OAuthCredentials credentials) {
    }

    @Override
    public void reset() {
        basicCredentials = null;
    }
}
