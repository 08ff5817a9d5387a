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
     * Sets whether the dialog can be cancelled.
     * @param isCancellable true to make the dialog cancellable.
     */
    void setDialogCancelable(boolean isCancellable);
}
