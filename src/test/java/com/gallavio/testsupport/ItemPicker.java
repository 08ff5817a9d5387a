package com.gallavio.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.zefiro.R;

import org.robolectric.shadows.ShadowActivity;

/** Test support (not a test): the item picker a screen opened for a result, used as the user does. */
public final class ItemPicker {

    private ItemPicker() {
    }

    /** Taps every picture the picker shows, then Done, and hands the pick back to the screen. */
    public static void pickAll(Activity caller) throws Exception {
        ShadowActivity.IntentForResult pick = ScreenRoute.awaitStartedForResult(caller, AndroidPickItemsFromSource.class);
        AndroidPickItemsFromSource picker = ScreenRoute.<AndroidPickItemsFromSource>start(pick.intent).get();
        RecyclerView grid = picker.findViewById(R.id.fullsource_gridview);
        SignedInApp.await(() -> grid.getChildCount() > 0 && grid.getChildAt(0).hasOnClickListeners(), "the pictures in the picker");
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
        }
        picker.invalidateOptionsMenu();
        assertTrue(ScreenMenu.choose(picker, R.id.menuid_pick_items_from_source_done));
        shadowOf(caller).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
