package app.screen;

/**
 * Screen view holding account preferences, which are read and set as strings.
 */
public interface AccountPrefsView extends ScreenView{
    String getEmail();

    void openNextScreen();

    void setEmail(String account);
}
