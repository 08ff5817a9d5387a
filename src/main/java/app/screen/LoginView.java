/*
 * Login screen view: username, password and server URL fields, clearing credentials, and a token.
 */
package app.screen;

public interface LoginView extends ScreenView{
    void setUsername(String username);

    void setServerUrl(String url);

    String getUsername();

    void setPasswordText(String password);

    void clearCredentials();

    String getServerUrlText();

    String getPassword();

    String getToken();
}
