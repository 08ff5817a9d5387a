package app.screen;

/**
 * The email request screen: its email field can be read and set, and the next screen opened.
 */
public interface AccountPrefsView extends ScreenView{
    String getEmail();

    void openNextScreen();

    void setEmail(String email);
}
