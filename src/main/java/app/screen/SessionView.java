package app.screen;

/**
 * Screen view that reports whether its personal info is being edited, and can be left.
 */
public interface SessionView extends ScreenView{
    void leaveScreen();

    boolean isEditingPersonalInfo();
}
