/*
 * Hosts a photo editing session. It reads an image URI, a save directory, editor options and an
 * origin tag from a bundle in the launching intent, then sets up the shared SDK singletons. It
 * shows a PhotoViewFragment and loads the full-resolution image through ImageManager, which calls
 * back into imageRequestDidComplete. Edit tools arrive through onEditOption and are stacked above
 * the photo view. Their results replace the shared bitmap in onEditResult and pop the tool off
 * again. Outcomes go back to the caller via setResult, and the inBackground and pendingExit flags
 * defer closing a tool while the activity is stopped.
 */
package com.altarel.realtimes.photoutils.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.BroadcastEvent;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.photoeditor.filters.RsUtils;
import com.altarel.IMP.photoeditor.fragments.PhotoViewFragment;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import actions.ActionService;

import app.editor.BaseEditorFragment;
import app.editor.EditorConfig;
import app.editor.EditorHost;

import common.EventBus;
import logging.Logger;
import common.PathUtils;

import cleanup.ActivityCleaner;

/**
 * Acts as the EditorHost for the editor fragments, as the permission manager's target activity,
 * and as the listener for its own image request.
 */
public class PhotoEditor extends AppCompatActivity implements EditorHost,
        PermissionRequestManager.TargetActivityProvider, ImageRequestListener {

    /**
     * Keys used inside the PHOTO_EDITOR_BUNDLE extra; the whole bundle is echoed back unchanged in
     * every result intent.
     */
    public static final String PHOTO_EDITOR_OPTIONS = "PhotoEditorOptions";
    public static final String RESULT_EDIT_PHOTO = "PhotoEditResult";

    public static final String PHOTO_EDITOR_BUNDLE = "PhotoEditorBundle";
    public static final String PARAMS_IMAGE_URI_STRING = "params_image_uri";
    public static final String PARAMS_IMAGE_SAVE_DIR = "params_save_dir";
    public static final String PARAMS_ORIGIN = "params_origin";

    public static final String TAG = "PhotoEditor";

    private PhotoViewFragment photoViewFragment;
    /**
     * Origin context for this session; onCreate sets it from PARAMS_ORIGIN and onDestroy passes it
     * to ActivityCleaner.
     */
    public BroadcastEvent broadcastEvent = new BroadcastEvent();

    /**
     * The one working image shared with the fragments; it is recycled when replaced by an edit and
     * again in onDestroy.
     */
    private Bitmap bitmap;
    private BaseEditorFragment activeEditor;

    private String fileName;
    private ExifInterface exif;
    private PhotoEditorOptions options;

    /**
     * Orientation requested before onCreate forced portrait; onDestroy puts it back.
     */
    private int originalOrientation;

    // Application states
    private PermissionRequestManager permissionChecker;
    /**
     * Set once onComplete has delivered a saved path, so later cancel paths finish without
     * overwriting that success result.
     */
    private boolean saved = false;
    /**
     * Becomes true on the first successful edit and is never cleared; it decides between finishing
     * directly and showing the discard dialog.
     */
    private boolean hasEdits;
    /**
     * True from onStop until onStart or onRestart; fragment back-stack changes are avoided in that
     * window.
     */
    private boolean inBackground;
    /**
     * Records that an editor close was asked for while in the background, so onRestart can carry
     * it out.
     */
    private boolean pendingExit;

    private File saveDir;

    /**
     * Only content URIs are looked up, by querying DISPLAY_NAME and sanitizing the first row;
     * other schemes, empty cursors and lookup errors yield null, and onCreate then falls back to
     * the URL's own file name.
     */
    private String getFileNameFromUri(String uri) {
        String fileName = null;
        try {
            Uri fileUri = Uri.parse(uri);
            if ("content".equals(fileUri.getScheme())) {
                String[] projection = {
                        MediaStore.MediaColumns.DISPLAY_NAME
                };
                Cursor cursor = this.getContentResolver().query(Uri.parse(uri), projection, null,
                        null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(0);

                        if (fileName != null) {
                            fileName = PathUtils.sanitizeFileName(fileName, null);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return fileName;
        } catch (Exception e) {
            Logger.warn(TAG, "Error getting file name from uri " + uri);
            return fileName;
        }
    }

    /**
     * The Activity result code and the sub-code are separate: the sub-code travels in the
     * "resultCode" extra. Callers here use -1 with a path on save, 0 on cancel, 9 for missing
     * permissions and 10 when the image cannot be read or loaded.
     */
    private void sendResult(int resultCode, int subCode, String path) {
        Intent resultIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        resultIntent.putExtra("resultCode", subCode);
        resultIntent.putExtra(RESULT_EDIT_PHOTO, path);
        resultIntent.putExtra(PHOTO_EDITOR_BUNDLE, getIntent().getBundleExtra(PHOTO_EDITOR_BUNDLE));
        setResult(resultCode, resultIntent);
    }

    private void showEditorFragment(Fragment editor) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses add rather than replace so the photo view stays underneath the tool.
        transaction.add(ResourceIds.fragmentContainer, editor, "editor_fragment_tag");
        // Back-stack entry lets popActiveEditor remove exactly this tool with popBackStack.
        transaction.addToBackStack(null);
        transaction.commit();
    }


    private void logError(String log, Exception exception) {
        Logger.error(TAG, log, exception);
    }

    /**
     * Returns true only when an open editor was actually popped; false means either nothing was
     * open or the close was deferred to onRestart.
     */
    private boolean closeActiveEditor() {
        // Prevent the show/hide during onStop of activity.
        // That would mess up the Back behavior (stack) and called when activity is backgrounded.
        // However, if exiting after an edit save - that must happen...
        if (inBackground) {
            pendingExit = true;
            return false;
        }

        if (activeEditor != null) {
            popActiveEditor();
            return true;
        }

        return false;
    }

    /**
     * Only emptiness matters: any one missing permission from S_PERMISSIONS makes the editor exit.
     */
    private boolean hasMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionChecker.isPermissionMissing(permission)) {
                missingPermissions.add(permission);
            }
        }

        return !missingPermissions.isEmpty();
    }

    /**
     * Returns false after already calling setResultAndFinish, so onCreate must not build the UI in
     * that case. Missing permissions end with sub-code 9, and a media library downgrade shows a
     * notice and then cancels.
     */
    private boolean initializeSdk() {
        if (AppState.getInstance().getApplication() == null) {
            AppState.getInstance().setApplication(getApplication());
        }
        // The permission manager is registered with AppState before the check below, because the
        // check goes through it.
        permissionChecker = new PermissionRequestManager(this);
        AppState.getInstance().setActivity(this);
        AppState.getInstance().setPermissionManager(permissionChecker);

        if (hasMissingPermissions()) {
            setResultAndFinish(Activity.RESULT_OK, 9, "");
            return false;
        }

        ActionService.initialize(this);

        EventBus.initialize();

        try {
            MediaLibrary.init(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            // The dialog's completion handler does nothing; the activity finishes right after
            // showing it.
            ChoiceDialogController.showDialogByRes(StringResIds.databaseDowngradeTitle, StringResIds.databaseDowngradeMessage, StringResIds.databaseDowngradeButton, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int choice) {

                }
            });
            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            return false;
        }

        DeviceManager.init(this);
        DeviceManager.getInstance().setRefreshing(true);

        ImageManager.initialize(this);

        CloudStickersManager.acquire(this);

        CacheManager.initialize(this);

        return true;
    }

    private void refreshEditorViews() {
        // The second argument is true only while the bitmap is still the unedited original.
        photoViewFragment.onBitmapLoaded(bitmap, !hasEdits);

        if (activeEditor != null) {
            activeEditor.updateBitmap(bitmap, !hasEdits);
        }
    }

    /**
     * Clears activeEditor even when the pop is skipped or throws, so the next onEditOption is
     * accepted.
     */
    private void popActiveEditor() {
        if (activeEditor != null && !isFinishing() && !isDestroyed()) {
            try {
                // popBackStack can throw IllegalStateException once state has been saved; the
                // error is logged rather than allowed to crash the activity.
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                Logger.warn(TAG, "exitActiveEditor error: " + e);
            }
        }

        activeEditor = null;
    }

    private void showPhotoViewFragment() {
        photoViewFragment = PhotoViewFragment.newInstance(saveDir);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag is how onCreate finds this fragment again after recreation.
        transaction.replace(ResourceIds.fragmentContainer, photoViewFragment, "active_fragment_tag");
        transaction.commit();
    }


    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public BroadcastEvent getBroadcastEvent() {
        return broadcastEvent;
    }

    @Override
    public ExifInterface getExif() {
        return exif;
    }

    @Override
    public String getName() {
        return fileName;
    }


    @Override
    public PhotoEditorOptions getOptions() {
        return options;
    }

    @Override
    public void imageRequestDidComplete(final ImageRequest imgRequest, final ImageResult result, Throwable error) {
        if (error == null) {
            try {
                exif = ImageManager.getInstance().readExif(this, imgRequest.getUrl());
                if (exif == null || exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null) {
                    Logger.warn(TAG, "Missing or incomplete EXIF data");
                }
            } catch (IOException e) {
                logError("Error reading image EXIF data", e);
            }
            postOnUI(new Runnable() {
                @Override
                public void run() {
                    // Skipped entirely if the activity is finishing or destroyed when postOnUI is
                    // called.
                    bitmap = result.getBitmap();
                    refreshEditorViews();
                }
            });
        } else {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        }
    }

    @Override
    public void onBackPressed() {
        if (activeEditor != null) {
            popActiveEditor();
        } else if (!hasEdits || photoViewFragment.showMainTools()) {
            if (!hasEdits && !photoViewFragment.showMainTools()) {
                super.onBackPressed();
            }
        } else {
            showDiscardDialog();
        }
    }


    @Override
    public void onComplete(String path) {
        if (path != null) {
            sendResult(Activity.RESULT_OK, -1, path);
            saved = true;
            if (options.shouldCloseAfterSave()) {
                finish();
            }
        } else if (!saved) {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized SDK the activity finishes before any layout or state is set up.
        if (!RealTimesSDK.isInitialized()) {
            setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            return;
        }

        RealTimesSDK.isValid(savedInstanceState);

        setContentView(LayoutIds.activityPhotoEditor);
        Intent intent = getIntent();
        RealTimesSDK.isValid(savedInstanceState);

        Bundle params = intent.getBundleExtra(PHOTO_EDITOR_BUNDLE);
        // The bundle is read without a null check, so callers must always supply
        // PHOTO_EDITOR_BUNDLE.
        options = params.getParcelable(PHOTO_EDITOR_OPTIONS);

        String imgUri = params.getString(PARAMS_IMAGE_URI_STRING);
        saveDir = (File) params.getSerializable(PARAMS_IMAGE_SAVE_DIR);

        String origin = params.getString(PARAMS_ORIGIN);
        if (ViewControllerUtils.isNotEmpty(origin)) {
            broadcastEvent.setOrigin(origin);
        }

        if (imgUri != null) {
            URL imageToEdit = null;
            try {
                imageToEdit = new URL(imgUri);
                fileName = getFileNameFromUri(imgUri);
                if (!IMPUtil.isNotEmpty(fileName)) {
                    // Fall back to extract file name from URL
                    fileName = imageToEdit.getFileName();
                }
            } catch (Exception e) {
                // Any failure building the URL or resolving the name ends the session with
                // sub-code 10.
                setResultAndFinish(Activity.RESULT_OK, 10, "");
                return;
            }

            // currently, support only PORTRAIT_UP display orientation
            originalOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (initializeSdk()) {
                if (savedInstanceState == null) {
                    showPhotoViewFragment();
                    requestImage(imageToEdit);
                } else {
                    photoViewFragment = (PhotoViewFragment) getSupportFragmentManager().findFragmentByTag("active_fragment_tag");
                    activeEditor = (BaseEditorFragment) getSupportFragmentManager().findFragmentByTag("editor_fragment_tag");
                    requestImage(imageToEdit);
                }
                RsUtils.preloadRsFilters(this);
            } else {
                Logger.info(TAG, "init RT SDK - failed, close Photo Editor");
            }
        } else {
            setResultAndFinish(Activity.RESULT_OK, 10, "");
        }
    }

    @Override
    protected void onDestroy() {

        setRequestedOrientation(originalOrientation);

        if (permissionChecker != null) {
            permissionChecker.release();
            permissionChecker = null;
        }

        CacheManager.release();

        CloudStickersManager.release();

        // Refreshing is switched off before DeviceManager itself is released.
        if (DeviceManager.getInstance() != null) {
            DeviceManager.getInstance().setRefreshing(false);
        }
        MediaLibrary.release();
        ImageManager.release();
        DeviceManager.release();
        EventBus.release();

        AppState.getInstance().clearActivity(this);
        AppState.getInstance().setPermissionManager(null);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        ActivityCleaner ac = new ActivityCleaner();
        ac.clean(this, broadcastEvent, EditorConfig.getInstance());

        super.onDestroy();
    }

    @Override
    public void onEditOption(BaseEditorFragment editor) {
        // We process only the first option selected!
        if (activeEditor == null) {
            activeEditor = editor;
            if (activeEditor != null) {
                showEditorFragment(activeEditor);
            }
        }
    }

    @Override
    public void onEditResult(final Bitmap result, final Exception error) {
        if (error == null) {
            Bitmap old = bitmap;
            bitmap = result;
            if (old != result && old != null && !old.isRecycled()) {
                old.recycle();
            }
            hasEdits = true;
            photoViewFragment.onBitmapLoaded(bitmap, false);
            closeActiveEditor();

        } else {
            logError("onEditResult", error);
        }
    }

    @Override
    public void onEditResultCancel() {
        // Only when no tool was popped and showMainTools returns false does cancel reach the exit
        // decision: a plain cancel with no edits, otherwise the discard dialog.
        if (!closeActiveEditor() && !photoViewFragment.showMainTools()) {
            if (!hasEdits) {
                setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
            } else {
                showDiscardDialog();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        inBackground = false;
        // Performs the close that was deferred while stopped; the flag is cleared afterwards so it
        // runs once.
        if (pendingExit) {
            closeActiveEditor();
            pendingExit = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RealTimesSDK.validateKey(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        inBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    @Override
    public void postOnUI(Runnable runnable) {
        if (!isFinishing() && !isDestroyed()) {
            new Handler(getMainLooper()).post(runnable);
        }
    }

    public void requestImage(URL imageUrl) {
        final ImageRequestOptions opts = new ImageRequestOptions();
        opts.setPriority(0);
        // Requests the full-resolution image at priority 0; this activity receives the completion
        // callback.
        opts.setFullResolution(true);
        ImageManager.getInstance().requestImage(imageUrl, -1, -1, 2, opts, this);
    }

    public void setResultAndFinish(int resultOk, int subcode, String path) {
        sendResult(resultOk, subcode, path);

        finish();
    }

    @Override
    public Activity getTargetActivity() {
        return this;
    }

    private void showDiscardDialog() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the negative button acts; the positive one just dismisses the dialog and
                // keeps editing. After a save, the activity finishes without replacing the success
                // result.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (!saved) {
                        setResultAndFinish(Activity.RESULT_CANCELED, 0, "");
                    } else {
                        finish();
                    }
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(StringResIds.discardChangesMessage).setPositiveButton(StringResIds.discardDialogPositive, listener)
                .setNegativeButton(StringResIds.discardDialogNegative, listener).show();
    }
}
