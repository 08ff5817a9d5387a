package app.screen;

/**
 * The runnable runs when the activity result for requestCode arrives with RESULT_OK.
 */
public interface DelayedRunner {
    public void runOnActivityResult(Runnable runnable, int requestCode);
}
