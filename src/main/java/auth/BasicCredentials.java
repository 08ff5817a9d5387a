/*
 * A mutable holder pairing a user name and password with a credential-info string; only the name
 * and password can be replaced after construction.
 */
package auth;

/**
 * A user name and password, with the server's credential info.
 */
public class BasicCredentials {

    private String username;
    private String password;
    private final String credInfo;

    public BasicCredentials(String username, String password, String credInfo) {
        this.username = username;
        this.password = password;
        this.credInfo = credInfo;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Changes this instance in place, so every holder of the same object sees the new name.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCredInfo() {
        return credInfo;
    }
}
