package app.screen;

/**
 * msDelay is the wait before the runnable runs.
 */
public interface DelayedRunner {
    public void runDelayed(Runnable runnable, int msDelay);
}
