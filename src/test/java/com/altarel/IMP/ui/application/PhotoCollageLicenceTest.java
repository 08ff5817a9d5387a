package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The collage editor as the RealTimes SDK opens it (a "realtimes://play/from_sdk" pick with a
 * collage of a picture): the SDK's licence check stays in force (no key is valid), so it ends the
 * invocation at once with status 0 (EXT_INVOCATION_END) before any of the app's services start,
 * and no editor is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCollageLicenceTest {

    @Test
    public void theCollageEditorRefusesWithoutTheSdkLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MinimumPermissionsValidationActivity.S_PERMISSIONS);
        // Robolectric's data partition (/data) doesn't exist here, so it has no space; a device's has.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", app.getDataDir());
        File picture = new File(app.getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        MediaItemProxy item = new MediaItemProxy("beach", "Beach", Uri.fromFile(picture), null, new Date(), null,
                null, null, 0, 640, 480, null);
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("realtimes://play/from_sdk"))
                .setClass(app, PhotoCollageActivity.class)
                .putExtra("SDK_VERSION", "1.0")
                .putExtra("Story", new PhotoCollageProxy(Collections.singletonList(item)));

        PhotoCollageActivity collage = Robolectric.buildActivity(PhotoCollageActivity.class, intent).setup().get();

        ShadowActivity shadow = shadowOf(collage);
        assertTrue(collage.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("com.altarel.RealPlayerCloud.EXT_INVOCATION_END", result.getAction());
        assertEquals(0, result.getIntExtra("resultCode", -1));
        assertFalse(RealTimesSDK.isInitialized());
        assertNull(ViewController.getActiveDialog());
        assertTrue(AppState.getInstance().isActivityGone());
    }
}
