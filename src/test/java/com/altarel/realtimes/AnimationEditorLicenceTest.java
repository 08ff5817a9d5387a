package com.altarel.realtimes;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.altarel.IMP.animation.AnimationEditorOptions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The animation editor as the RealTimes SDK opens it (AnimationEditor.startAnimationEditor with a
 * series of photos): the SDK's licence check stays in force (no key is valid), so the call is
 * refused and the editor's screen is never started.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationEditorLicenceTest {

    @Test
    public void theEditorRefusesWithoutTheSdkLicence() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = caller.getCacheDir();
        List<MediaItem> photos = Arrays.asList(
                new MediaItem(MediaType.PHOTO, Uri.fromFile(new File(dir, "first.jpg"))),
                new MediaItem(MediaType.PHOTO, Uri.fromFile(new File(dir, "second.jpg"))));
        AnimationEditorOptions options = new AnimationEditorOptions();

        try {
            new AnimationEditor(caller).startAnimationEditor(photos, options, 7);
            fail("the animation editor opened without the SDK licence");
        } catch (InvalidSDKKeyException refused) {
            // the licence check refuses: no key is valid
        }

        assertNull(shadowOf(caller).getNextStartedActivityForResult());
        assertNull(options.getSaveDir());
    }
}
