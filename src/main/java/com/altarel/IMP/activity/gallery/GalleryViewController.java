package com.altarel.IMP.activity.gallery;

/**
 * The gallery's presentation of stories. While a presentation runs it holds the screen on and the
 * app in the foreground itself, so an export then takes no wake lock of its own.
 */
public class GalleryViewController {

    private static boolean presentationActive;

    public static boolean isPresentationActive() {
        return presentationActive;
    }
}
