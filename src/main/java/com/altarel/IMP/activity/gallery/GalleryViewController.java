package com.altarel.IMP.activity.gallery;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.viewcontroller.ProgressViewController;

/**
 * The gallery's presentation of stories. While a presentation runs it holds the screen on and the
 * app in the foreground itself, so an export then takes no wake lock of its own.
 */
public class GalleryViewController {

    private static boolean presentationActive;
    private static ProgressViewController preparation;

    public static boolean isPresentationActive() {
        return presentationActive;
    }

    /** A story played for another app: a spinner titled with the story shows while it prepares. */
    public static void showPreparationSpinnerForTargetGroup(RealTimesGroup group, Activity activity) {
        preparation = new ProgressViewController();
        preparation.setCustomTitle(group.getTitle());
        preparation.showModal(((FragmentActivity) activity).getSupportFragmentManager(), null);
        presentationActive = true;
    }

    /** Back ends a running presentation (true), else the activity handles it. */
    public static boolean onBackPressed() {
        if (!presentationActive) {
            return false;
        }
        presentationActive = false;
        if (preparation != null) {
            preparation.dismiss(0);
            preparation = null;
        }
        return true;
    }
}
