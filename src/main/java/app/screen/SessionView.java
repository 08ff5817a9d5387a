package app.screen;

/**
 * Screen view that can report whether its session is still active.
 */
public interface SessionView extends ScreenView{
    void showSessionExpired();

    boolean isEditingPersonalInfo();
}
