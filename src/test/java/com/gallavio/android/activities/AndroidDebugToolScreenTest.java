/*
 * Opens the debug tool screen, taps its second option by position and checks the toast it shows
 * against the screen's current height and width in dp.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidDebugToolScreenTest {

    @Test
    public void listsItsOptionsAndRunsTheOneTapped() throws Exception {
        AndroidDebugToolScreen screen = ScreenRoute.<AndroidDebugToolScreen>open(Controller.ScreenID.DEBUG_TOOL_ID, null).get();
        ListView list = screen.findViewById(R.id.actdebugtool_list);

        assertEquals("Show screen size", list.getItemAtPosition(1).toString());
        // No row view is passed; position 1 is the option checked by name on the line above.
        list.performItemClick(null, 1, 1);
        // Runs the posted work so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        android.content.res.Configuration shown = screen.getResources().getConfiguration();
        // The expected text is built the same way with no spaces, e.g. height 640 and width 360
        // give h:640w:360.
        assertEquals("h:" + shown.screenHeightDp + "w:" + shown.screenWidthDp, ShadowToast.getTextOfLatestToast());
    }
}
