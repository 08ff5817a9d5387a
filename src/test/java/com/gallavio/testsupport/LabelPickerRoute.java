package com.gallavio.testsupport;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The album picker over the main screen, and naming a new album in it. */
public final class LabelPickerRoute {

    private LabelPickerRoute() {
    }

    /** Opens the picker with the arguments AddToLabelHandler.openLabelPicker gives it for two gallery items (11, 12). */
    public static AndroidLabelPickerScreen open() throws Exception {
        AndroidMainScreen main = ScreenRoute.openMainScreen();
        Map<String, Object> args = new HashMap<>();
        args.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        args.put("PARAM_DEFAULT_ALBUM_NAME", "Trip");
        args.put("EXTRA_EXCLUDED_LABEL_ID", -1L);
        args.put("PARAM_ITEMS_TO_ADD", new ArrayList<>(List.of("11", "12")));
        args.put("PARAM_BWS_FORCED", false);
        return ScreenRoute.<AndroidLabelPickerScreen>openForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, args, main).get();
    }

    /** The picker's "new album": types the name over the offered one and confirms; returns the offered name. */
    public static String nameNewAlbum(AndroidLabelPickerScreen picker, String name) {
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_addlabel));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = nameDialog.findViewById(R.id.alert_dialog_edit_text);
        String offered = field.getText().toString();
        field.setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }
}
