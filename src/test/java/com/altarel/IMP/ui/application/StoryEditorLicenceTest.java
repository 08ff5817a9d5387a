package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.altarel.realtimes.sdksupport.StoryProxy;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The story editor as the RealTimes SDK calls it (a "realtimes://play/from_sdk" pick with a story):
 * the SDK's licence check stays in force (no key is valid), so it closes cancelled at once, before
 * any of the app's subsystems start.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEditorLicenceTest {

    @Test
    public void theEditorRefusesWithoutTheSdkLicence() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("realtimes://play/from_sdk"))
                .setClass(app, StoryEditorActivity.class)
                .putExtra("SDK_VERSION", "1.0")
                .putExtra("Story", new StoryProxy("Summer", Collections.emptyList()));
        StoryEditorActivity editor = Robolectric.buildActivity(StoryEditorActivity.class, intent).setup().get();

        ShadowActivity shadow = shadowOf(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertNull(shadow.getResultIntent());
        assertTrue(AppState.getInstance().isActivityGone());
    }
}
