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
}
