package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The album picker refuses a new album whose name is only blanks: it stays open and returns nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPickerRulesTest {

    @Test
    public void aBlankAlbumNameIsRefused() throws Exception {
        try (SignedInApp signedIn = SignedInApp.signIn("blankpicker")) {
            AndroidMainScreen main = ScreenRoute.openMainScreen();

            // The arguments AddToLabelHandler.openLabelPicker gives the picker for two gallery items.
            Map<String, Object> args = new HashMap<>();
            args.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
            args.put("PARAM_DEFAULT_ALBUM_NAME", "Trip");
            args.put("EXTRA_EXCLUDED_LABEL_ID", -1L);
            args.put("PARAM_ITEMS_TO_ADD", new ArrayList<>(List.of("11", "12")));
            args.put("PARAM_BWS_FORCED", false);
            AndroidLabelPickerScreen picker = ScreenRoute.<AndroidLabelPickerScreen>openForResult(
                    Controller.ScreenID.LABEL_PICKER_SCREEN_ID, args, main).get();

            picker.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_addlabel));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) nameDialog.findViewById(R.id.alert_dialog_edit_text)).setText("   ");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            assertFalse(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultCode());
        }
    }
}
