package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

/** The album picker ("add to album"): naming a new album returns it, with the items to add, to the caller. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPickerScreenTest {

    @Test
    public void aNewAlbumNamedInThePickerGoesBackToTheCallerWithTheItems() throws Exception {
        try (SignedInApp signedIn = SignedInApp.signIn("picker")) {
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
            EditText name = nameDialog.findViewById(R.id.alert_dialog_edit_text);
            assertEquals("Trip", name.getText().toString());
            name.setText("  Beach trip ");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
            Intent result = Shadows.shadowOf(picker).getResultIntent();
            assertEquals("Beach trip", result.getStringExtra("RESULT_CREATE_NEW_LABEL"));
            assertEquals(List.of("11", "12"), result.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }
    }
}
