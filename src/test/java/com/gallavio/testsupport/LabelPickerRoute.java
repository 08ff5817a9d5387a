package com.gallavio.testsupport;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The album picker over the main screen, and naming a new album in it. */
public final class LabelPickerRoute {

    private LabelPickerRoute() {
    }

    /** Opens the picker with the arguments AddToLabelHandler.openLabelPicker gives it for two gallery items (11, 12). */
    public static AndroidLabelPickerScreen open() throws Exception {
        return open(ScreenRoute.openMainScreen(), List.of("11", "12"));
    }

    /** As open(), over the main screen, for the gallery items of these local ids. */
    private static AndroidLabelPickerScreen open(AndroidMainScreen main, List<String> items) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        args.put("PARAM_DEFAULT_ALBUM_NAME", "Trip");
        args.put("EXTRA_EXCLUDED_LABEL_ID", -1L);
        args.put("PARAM_ITEMS_TO_ADD", new ArrayList<>(items));
        args.put("PARAM_BWS_FORCED", false);
        return ScreenRoute.<AndroidLabelPickerScreen>openForResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, args, main).get();
    }

    /**
     * The user adds the gallery's cloud item (the server's id) to the album: the picker opened over
     * the main screen, the album tapped there; answer(main, picker) hands its answer to the main screen.
     */
    public static AndroidLabelPickerScreen pick(AndroidMainScreen main, String itemGuid, String album) throws Exception {
        Object item = MediaMetadataUtils.findItemByGuid(itemGuid,
                Controller.getInstance().getConnector().getSourceById(2048).getActiveTable()).getKey();
        AndroidLabelPickerScreen picker = open(main, List.of(String.valueOf(item)));
        SignedInApp.await(() -> ShownText.of(picker).contains(album), "the album in the picker");
        ShownText.clickableAncestor(ShownText.withText(picker.getWindow().getDecorView(), album)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Hands the picker's answer back to the main screen, as Android does when the picker ends. */
    public static void answer(AndroidMainScreen main, AndroidLabelPickerScreen picker) {
        Shadows.shadowOf(main).receiveResult(picker.getIntent(), Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
    }

    /** The picker's "new album": types the name over the offered one and confirms; returns the offered name. */
    public static String nameNewAlbum(AndroidLabelPickerScreen picker, String name) {
        if (!ScreenMenu.choose(picker, R.id.menuid_addlabel)) {
            throw new AssertionError("no New album shown");
        }
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = nameDialog.findViewById(R.id.alert_dialog_edit_text);
        String offered = field.getText().toString();
        field.setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return offered;
    }
}
