/*
 * Opens the debug tool screen to host the dialog and gets the display manager from the
 * controller's sync manager. It shows an indeterminate progress dialog whose cancel callback sets
 * a flag. Then it finds the dialog fragment by its "dialog" tag, checks the message, cancels the
 * dialog and checks the flag.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

/** The app's progress dialog (AndroidDisplayManager -> AlertDialogFragment) on one of its screens. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    @Test
    public void progressDialogShowsItsTextAndForwardsCancel() throws Exception {
        AndroidDebugToolScreen screen = ScreenRoute.<AndroidDebugToolScreen>open(Controller.ScreenID.DEBUG_TOOL_ID, null).get();
        // The cast throws a ClassCastException if the controller's sync manager is not an
        // AndroidDisplayManager.
        AndroidDisplayManager displayManager = (AndroidDisplayManager) Controller.getInstance().getSyncManager();
        // A mutable holder the lambda can set, since a lambda cannot assign a local variable.
        AtomicBoolean cancelled = new AtomicBoolean();

        displayManager.showProgressDialog(screen, "Please wait", true, () -> cancelled.set(true));
        // Idling lets the fragment transaction commit, so findFragmentByTag can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        ShadowProgressDialog shadow = shadowOf(dialog);
        assertEquals("Please wait", shadow.getMessage().toString());
        assertTrue(dialog.isIndeterminate());
        dialog.cancel();
        // Idles again so any work the cancel posts to the main looper has run before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.get());
    }
}
