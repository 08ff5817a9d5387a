package app.screen;

/**
 * The login screen as LoginScreenController drives it (AndroidLoginScreen implements it). Its
 * server and password fields go under shorter names; LoginView's names lead to them.
 */
public interface LoginScreenView extends LoginView {
    void setPassword(String password);

    void setServer(String server);

    String getServer();

    void openNextScreen();

    @Override
    default void setServerUrl(String url) {
        setServer(url);
    }

    @Override
    default String getServerUrlText() {
        return getServer();
    }

    @Override
    default void setPasswordText(String password) {
        setPassword(password);
    }
}
