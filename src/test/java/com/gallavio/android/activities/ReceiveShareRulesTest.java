package com.gallavio.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SharedPhotos;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * AndroidReceiveShare's rules for shared text: the user names the file; characters a file name
 * can't hold are dropped, and the text is imported as a file of the files source (256); a name
 * left empty by that is refused and nothing is imported. Shared pictures leave the user's files as
 * they are, and one that can't be read, an empty one (not kept), or a device picture deleted since it
 * was shared, is reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiveShareRulesTest {

    @Test
    public void sharedTextIsSavedUnderTheTypedNameWithoutForbiddenCharacters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("textsharer")) {
            Shadows.shadowOf(app).clearNextStartedActivities();
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putExtra(Intent.EXTRA_TEXT, "buy milk");
            Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText name = nameDialog.findViewById(com.gallavio.zefiro.R.id.alert_dialog_edit_text);
            name.setText("shop/list?.txt");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidHomeScreen.class.getName(), next.getComponent().getClassName());
            assertTrue(SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(256).getActiveTable(), "name")
                    .contains("shoplist.txt"));
        }
    }

    /**
     * Pictures another app shares from its own provider: one named as a picture the user already
     * has in Pictures leaves the user's file as it is and is added under the next free name, as the
     * device's storage names a copy; one the other app has deleted meanwhile can't be read, and the
     * import ends telling the user an item could not be added.
     */
    @Test
    public void aSharedPictureKeepsTheUsersFileOfItsNameAndOneThatCantBeReadIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("photosharer")) {
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pictures.mkdirs();
            byte[] own = CloudPictures.image("jpg", 30, 20);
            Files.write(new File(pictures, "IMG_0001.jpg").toPath(), own);
            SharedPhotos.register();
            Uri shared = SharedPhotos.add("IMG_0001.jpg", 40, 30);
            byte[] sharedBytes = Files.readAllBytes(new File(app.getCacheDir(), "IMG_0001.jpg").toPath());
            Uri gone = SharedPhotos.add("gone.jpg", 40, 30);
            new File(app.getCacheDir(), "gone.jpg").delete(); // the other app deleted it
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(shared, gone)));
            Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();

            String failedAdd = app.getString(com.gallavio.zefiro.R.string.docs_screen_generic_error_message);
            SignedInApp.await(() -> failedAdd.equals(ShadowToast.getTextOfLatestToast()), "the failed add's message");
            assertArrayEquals(own, Files.readAllBytes(new File(pictures, "IMG_0001.jpg").toPath()));
            assertArrayEquals(sharedBytes, Files.readAllBytes(new File(pictures, "IMG_0001 (1).jpg").toPath()));
            assertTrue(SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable(), "name")
                    .contains("IMG_0001 (1).jpg"));
        }
    }

    /** An empty picture another app shares is not supported: the user is told, and no copy stays in Pictures. */
    @Test
    public void anEmptySharedPictureIsReportedAndNotKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("emptysharer")) {
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
            SharedPhotos.register();
            Files.write(new File(app.getCacheDir(), "empty.jpg").toPath(), new byte[0]);
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SharedPhotos.AUTHORITY + "/empty.jpg"));
            Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();

            String failedAdd = app.getString(com.gallavio.zefiro.R.string.docs_screen_generic_error_message);
            SignedInApp.await(() -> failedAdd.equals(ShadowToast.getTextOfLatestToast()), "the failed add's message");
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "empty.jpg").exists());
        }
    }

    /**
     * A picture of the device's media store, shared into the app and deleted since: its import ends
     * in an error result (not a throw), and the user is told that an item could not be added.
     */
    @Test
    public void aSharedDevicePictureThatIsGoneIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("goneshare")) {
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
            FakeMediaStore.install(); // the picture was deleted after it was shared: the store no longer holds it
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();

            String failedAdd = app.getString(com.gallavio.zefiro.R.string.docs_screen_generic_error_message);
            SignedInApp.await(() -> failedAdd.equals(ShadowToast.getTextOfLatestToast()), "the failed add's message");
        }
    }

    @Test
    public void aNameMadeOnlyOfForbiddenCharactersKeepsTheScreenOpenAndImportsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(app, AndroidReceiveShare.class.getName())
                .putExtra(Intent.EXTRA_TEXT, "buy milk");
        AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, send).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Table files = Controller.getInstance().getConnector().getSourceById(256).getActiveTable();
        int filesBefore = SignedInApp.rows(files, "name").size();

        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(com.gallavio.zefiro.R.id.alert_dialog_edit_text)).setText("/?*");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
        // No import started: it would have put up its progress dialog.
        assertSame(nameDialog, ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(filesBefore, SignedInApp.rows(files, "name").size());
    }
}
