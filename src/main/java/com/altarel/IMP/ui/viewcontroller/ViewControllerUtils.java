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

    /** Off once the story editor has ended; its screens then start nothing more. */
    public static boolean enabled = true;

    /** Deletes the story screens' cached pictures and thumbnails (the signature algorithm changed). */
    public static void purgeCache() {
        java.io.File[] files = ph.ThumbnailCache.getInstance().getDirectory().listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                file.delete();
            }
        }
    }

    // collage6
    /** Set while an earlier host activity of the editors is suspended; a new one starts it over. */
    public static boolean previousInstanceSuspended;

    /**
     * The collage's rectangle (in the parent's coordinates) in the overlay view's coordinates,
     * kept below the top panel.
     */
    public static android.graphics.Rect computeOverlayBounds(android.graphics.Rect bounds, android.view.View topPanel,
                                                            android.view.View overlayView) {
        android.graphics.Rect result = new android.graphics.Rect(bounds);
        result.offset(-overlayView.getLeft(), -overlayView.getTop());
        if (topPanel != null) {
            result.top = Math.max(result.top, topPanel.getBottom() - overlayView.getTop());
        }
        return result;
    }

    /** The point (in the view's parent's coordinates) lies inside the view's frame. */
    public static boolean isPointInView(android.view.View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }
}
