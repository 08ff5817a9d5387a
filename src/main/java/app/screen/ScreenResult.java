package app.screen;

/**
 * Result handler for screen operations.
 *
 */
public interface ScreenResult {

    /**
     * Cancel and confirm outcomes arrive through separate methods.
     */
    void onCancel2();

    Object getResult();

    void destroy();

    void onConfirm();
}
