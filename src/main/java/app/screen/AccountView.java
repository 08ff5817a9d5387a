package app.screen;

/**
 * Adds account name, details, errors and avatar bytes to the login view.
 */
public interface AccountView extends LoginView {
    void showCaptcha();

    void setCode(String name);

    void hideCaptcha();

    void showCodeEntry();

    String getCode();

    void setCaptchaImage(byte[] avatar);

    /** Signed in with the account: the next screen of the startup flow opens. */
    void openNextScreen();
}
