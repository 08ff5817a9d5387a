package app.screen;

/**
 * Adds the CAPTCHA image and the verification code field of the signup screen to the login view.
 */
public interface AccountView extends LoginView {
    void showCaptcha();

    void setCode(String code);

    void hideCaptcha();

    void showCodeEntry();

    String getCode();

    void setCaptchaImage(byte[] image);

    /** Signed in with the account: the next screen of the startup flow opens. */
    void openNextScreen();
}
