package com.altarel.realtimes.photoutils.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.altarel.realtimes.RealTimesSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import system.PhotoEditorIntentFactory;

/**
 * The photo editor as the collage editor opens it (PhotoEditorIntentFactory): the RealTimes SDK's
 * licence check stays in force (the app's key is not decoded here), so it closes cancelled at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorRulesTest {

    @Test
    public void theEditorRefusesWithoutTheSdkLicence() {
        Application app = RuntimeEnvironment.getApplication();
        RealTimesSDK.initialize(app, null);
        Intent intent = PhotoEditorIntentFactory.createIntent(app, "file:///picture.png", app.getFilesDir(),
                new PhotoEditorOptions(), "Collage Editor");
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, intent).setup().get();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
