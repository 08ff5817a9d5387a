package app.screen;

public interface DialogView extends ScreenView {

    /**
     * Separate callbacks for the positive and negative outcomes.
     */
    interface DialogCallback {

        void onPositive();

        void onNegative();
    }

    /**
     * Finishes the screen with RESULT_OK when success is true; false does nothing.
     * @param success whether the authentication succeeded.
     */
    void finishIfSuccessful(boolean success);
}
