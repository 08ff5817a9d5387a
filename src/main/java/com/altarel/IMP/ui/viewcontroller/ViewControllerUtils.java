package com.altarel.IMP.ui.viewcontroller;

/**
 * Small helpers of the story screens.
 */
public final class ViewControllerUtils {

    private ViewControllerUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** size in units of unit (1024 * 1024 gives MB), with one decimal: 1572864 gives "1.5". */
    public static String formatSize(long size, double unit) {
        return String.format(java.util.Locale.US, "%.1f", size / unit);
    }

    /** False for no activity, or one that is finishing or destroyed. */
    public static boolean isActivityAlive(android.app.Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Runs the task on the activity's UI thread, unless the activity is gone. */
    public static void runOnUiThread(android.app.Activity activity, Runnable task) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(task);
        }
    }
}
