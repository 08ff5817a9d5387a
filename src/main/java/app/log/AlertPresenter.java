package app.log;

/**
 * Status lines for the log: the memory the app has allocated, logged when a transfer starts.
 */
public final class AlertPresenter {

    private AlertPresenter() {
    }

    public static String currentMessage() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        return "memory allocated: " + used + " KB of " + runtime.maxMemory() / 1024 + " KB";
    }
}
