package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDialogFragmentTest {

    @Test
    public void progressDialogShowsItsTextAndForwardsCancel() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        AtomicBoolean cancelled = new AtomicBoolean();

        DialogFragment fragment = AlertDialogFragment.AlertDialogFactory.newProgressFragment(
                "Uploading", "Please wait", true, dialog -> cancelled.set(true));
        fragment.show(activity.getSupportFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idle();

        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        ShadowProgressDialog shadow = shadowOf(dialog);
        assertEquals("Please wait", shadow.getMessage().toString());
        assertEquals("Uploading", shadow.getTitle().toString());
        assertTrue(dialog.isIndeterminate());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.get());

    }
}
