/*
 * Hosts a photo collage editor for an external SDK caller that launches it with a pick intent, and
 * returns that caller a single result code. onCreate stops early if permissions are missing,
 * storage is low or the SDK is not initialized. Otherwise it starts app-wide singletons and posts
 * handleIntent, which checks the data URI and SDK version, turns the item proxies into a Selection
 * and presents the editor. Lifecycle events are sent to the EventBus, keyboard visibility is
 * worked out from global layout passes, and edits of single cells go out to a separate photo
 * editor and come back through onActivityResult. onDestroy sends the termination notice, releases
 * the singletons and falls back to a cancelled result.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorCache;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageEditorController;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.SdkInvocationManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.TransferStatusNotifier;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderFactory;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.realtimes.sdksupport.SdkCompatibility;
import com.altarel.util.AppContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringResIds;

import app.media4.SignatureCache;
import app.media4.TransferManager;

import common.EventBus;
import core.LocaleManager;
import logging.Logger;
import common.NotificationListener;

import actions.ActionService;
import settings.AppSettings;
import background.BackgroundMonitor;
import notification.NotificationBar;
import system.PhotoEditorIntentFactory;

/**
 * Each exit path goes through setResultOnce, so the caller gets the first result recorded and
 * later ones are ignored. The field currentViewController is set only when the editor is
 * presented, and cell edit results are sent to it.
 */
public class PhotoCollageActivity extends AppCompatActivity
        implements NotificationListener, PermissionRequestManager.TargetActivityProvider,
        ViewTreeObserver.OnGlobalLayoutListener,
        SdkInvocationManager.ResultTarget {
    /**
     * Reused by every onGlobalLayout pass so that no Rect is allocated per layout. It is created
     * in onCreate before setContentView registers the layout listener.
     */
    private Rect visibleFrame;
    private View contentView;
    /**
     * Null until the first visible layout pass, so the first measurement always posts a visibility
     * notification.
     */
    private Boolean keyboardVisible;
    /**
     * Last orientation seen, so onConfigurationChanged posts only when the orientation really
     * changes.
     */
    private int lastOrientation;
    /**
     * Guard for setResultOnce: set after the first setResult, which keeps later calls, including
     * the fallback in onDestroy, from overwriting the caller's result.
     */
    private boolean resultSet;
    private PermissionRequestManager permissionHelper;
    /**
     * Set when onCreate stops for low storage before any service is initialized, so onDestroy
     * skips releasing them.
     */
    private boolean lowStorageExit;
    /**
     * Requested orientation captured before onCreate forces portrait, and restored in onDestroy.
     */
    private int originalOrientation;
    private PhotoCollageEditorController currentViewController;

    /**
     * A non-pick intent from onNewIntent waits here until onResume or onRestart, which clear the
     * field before handling it.
     */
    private Intent pendingIntent;
    private RelativeLayout presentationContainer;
    private String pendingCategory;
    private String pendingSource;
    private Handler handler;

    private Handler uiHandler;

    // ----------------------------------------------------------
//region SDK

    private void handlePickIntent(Intent intent) {
        Uri data = intent.getData();

        if (data != null && data.getScheme().equals("realtimes")
                && data.getSchemeSpecificPart().equals("//play/from_sdk") ) {
            String sdkVersion = intent.getStringExtra("SDK_VERSION");
            // A caller whose reported SDK version is in the unsupported set is turned away with
            // code 3 and no result data.
            if (SdkCompatibility.unsupportedVersions.contains(sdkVersion)) {
                sendResultToCallerAndFinish(3, null);
            } else {
                presentStorySelection(intent);
            }
        } else {
            sendResultToCallerAndFinish(2, null);
        }
    }

    /**
     * Sends the status twice: as the activity result code, and as the "resultCode" extra of an
     * intent with the invocation-end action, so the caller can read it either way.
     */
    private void sendInvocationEndResult(int status) {
        final String EXT_INVOCATION_END = "com.altarel.RealPlayerCloud.EXT_INVOCATION_END";

        Intent intent = new Intent(EXT_INVOCATION_END);

        intent.putExtra("resultCode", status);
        sendResultToCallerAndFinish(status, intent);
    }
//endregion

    // ----------------------------------------------------------
//region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("RP-Application", "onCreate: " + this);

        Logger.debug("RP-Application", "Model: " + android.os.Build.MODEL + ", Manufacturer: " + android.os.Build.MANUFACTURER + ", Display: " + android.os.Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);


        // The application object is registered only once, so a recreated activity keeps the first
        // one.
        if (AppState.getInstance().getApplication() == null) {
            AppState.getInstance().setApplication(getApplication());
        }
        originalOrientation = getRequestedOrientation();
        permissionHelper = new PermissionRequestManager(this);
        EventBus.initialize();
        AppState.getInstance().setActivity(this);
        AppState.getInstance().setPermissionManager(permissionHelper);

        // Passing null means the framework restores no saved view state. The real bundle still
        // goes to the SDK validity check and to startAppServices.
        super.onCreate(null);

        PlaceholderFactory.initialize(this);

        // Checked before any service starts. If a required permission is missing, the caller gets
        // a cancelled result and the activity finishes.
        if (hasPendingPermissionRequests()) {
            cancelAndFinish();
            return;
        }

        Intent intent = getIntent();

        // The return value is not used here. presentStorySelection calls checkInvocation again and
        // ends the session if it returns a status.
        SdkInvocationManager.getInstance().checkInvocation(intent, this);

        // The threshold is 500 × 1024 = 512,000 usable bytes on the data partition. Below that the
        // user sees a toast, lowStorageExit is set and nothing else is initialized.
        if (Environment.getDataDirectory().getUsableSpace() < 500 * 1024) {
            Toast.makeText(this, StringResIds.lowStorageMessage, Toast.LENGTH_LONG).show();
            lowStorageExit = true;
            AppState.getInstance().finishActivity();
            return;
        }

        // If the SDK is not initialized, the caller gets status 0 both as the result code and in
        // the invocation-end intent.
        if (!RealTimesSDK.isInitialized()) {
            sendInvocationEndResult(0);
            return;
        }


        RealTimesSDK.isValid(savedInstanceState);

        visibleFrame = new Rect();

        // cache current locale information during initialization
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        lastOrientation = config.orientation;
        LocaleManager.getInstance().setLocale(config.locale);

        GenericMediaTileView.initMetrics(resources, resources.getDisplayMetrics());

        // Goes through the overridden setContentView, which also attaches this activity as the
        // global layout listener of the inflated view.
        setContentView(LayoutIds.activity_photo_collage);

        presentationContainer = (RelativeLayout)findViewById(ResourceIds.presentation_container);

        ActionService.initialize(this);
        EventTracker.initialize(this);

        // initialize notification bar
        NotificationBar.initialize();

        // If the media store cannot be opened because of a downgrade, a dialog is shown and the
        // rest of initialization is skipped. The activity finishes when the dialog's close button
        // completes it.
        try {
            MediaLibrary.init(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            ChoiceDialogController.showDialogByRes(StringResIds.databaseDowngradeTitle, StringResIds.databaseDowngradeMessage,
                    StringResIds.closeButton,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                            PhotoCollageActivity.this.finish();
                        }
                    });

            return;
        }

        AppContext.initialize(this);

        MediaScanner.initialize(this);
        DeviceManager.init(this);
        setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);

        // Must come last: it starts image, transfer and cache services and then initUi, which
        // posts the handling of the launch intent.
        startAppServices(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A pick intent is validated and handled at once. Any other intent is kept until the
        // activity resumes or restarts.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            // the SDK invokes this activity with a pick intent
            handlePickIntent(intent);
        } else {
            pendingIntent = intent;
        }

    }


    @Override
    public void onDestroy() {
        Logger.debug("RP-Application", "onDestroy: " + this);

        super.onDestroy();

        // Puts back the orientation captured at the start of onCreate, undoing the portrait lock.
        setRequestedOrientation(originalOrientation);

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (permissionHelper != null) {
            permissionHelper.release();
            permissionHelper = null;
        }

        // Posted while the services are still alive and before EventBus.shutdown, so listeners can
        // still reach them during teardown.
        EventBus.getInstance().postNotification("app.terminating", null, AppState.getInstance());

        // clean up

        if (lowStorageExit) {
            lowStorageExit = false;
        } else {
            BackgroundMonitor.release();
            CacheManager.release();
            TransferManager.release();
            TransferStatusNotifier.shutdown();
            MediaScanner.release();
            DeviceManager.release();
            AppContext.release();
            MediaLibrary.release();
            ImageManager.release();
            NotificationBar.release();
            EventTracker.release();
        }

        Theme.clearCache();

        CollageEditorCache.clear();

        ViewControllerUtils.previousInstanceSuspended = false;

        EventBus.shutdown();

        Logger.debug("RP-Application", "onDestroy: " + this + " (done)");

        AppState.getInstance().setActivity(null);
        AppState.getInstance().setPermissionManager(null);

        PlaceholderFactory.release();
        // Records RESULT_CANCELED only if no earlier path has set a result.
        if (!resultSet) {
            setResultOnce(Activity.RESULT_CANCELED, null);
        }

        SdkInvocationManager.clearInstance();

        LocaleManager.clearInstance();

        contentView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("RP-Application", "onResume");
        // Permissions can be revoked while the activity is in the background, so the check runs
        // again on every resume.
        if (hasPendingPermissionRequests()) {
            cancelAndFinish();
            return;
        }
        // The field is cleared before handling so that handling the intent cannot process it a
        // second time.
        if (pendingIntent != null) {
            final Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }
        clearPendingTrackingNames();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.debug("RP-Application", "onPause: " + this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("RP-Application", "onSaveInstanceState(" + outState + ")");

        // Marks whether the instance is being destroyed for a configuration change; the flag is
        // non-zero only in that case.
        outState.putBoolean("configchange", getChangingConfigurations() != 0);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug("RP-Application", "onStart");

        EventBus.getInstance().postNotification("app.resumed", null, AppState.getInstance());
    }

    @Override
    public void onRestart() {
        Logger.debug("RP-Application", "onRestart");
        super.onRestart();

        // Same pending-intent drain as onResume. Then a rescan is started and the background
        // monitor that onStop suspended is resumed.
        if (pendingIntent != null) {
            final Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }
        MediaScanner.getInstance().rescan(null);
        BackgroundMonitor.getInstance().resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.debug("RP-Application", "onConfigurationChanged(" + newConfig + ")");

        // Only orientation changes are posted. For example, portrait to landscape posts once,
        // while a change that keeps the orientation is only logged.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            EventBus.getInstance().postNotification("app.screen_orientation_changed", newConfig, AppState.getInstance());
        }
    }

    @Override
    public void onStop() {
        Logger.debug("RP-Application", "onStop");
        // Listeners hear of the suspension first. Then tracked events are flushed and background
        // work is paused, all before the framework stops the activity.
        EventBus.getInstance().postNotification("app.suspending", null, AppState.getInstance());

        EventTracker.getInstance().flush();
        BackgroundMonitor.getInstance().suspend();

        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.error("RP-Application", "Low on memory level: " + level);

        MediaLibrary library = MediaLibrary.getInstance();

        // The library can be null, for example after its init failed, so trimming is skipped then.
        if (null != library) {
            library.trimMemory(level);
        }

        super.onTrimMemory(level);
    }

//endregion
    // ----------------------------------------------------------
//region Notifications

    private void startAppServices(Bundle savedInstanceState) {
        // Image loading and transfers start before the signature cache and cache manager, and the
        // UI is started last, once every service is ready.
        ImageManager.initialize(this);
        ImageManager.getInstance().start();

        TransferManager.retain(this);

        flushEventTracker();

        // tell signature cache where to keep files
        File userDirectory = AppSettings.getInstance().getUserDirectory(this, true);
        // The signature cache gets a directory only when the settings return a user directory. The
        // version check below runs in either case.
        if (userDirectory != null)
            SignatureCache.getInstance().init(userDirectory);

        // purge signature cache when the algorithm version changed
        if (SignatureCache.getInstance().getCacheVersion() < 8) {
            Logger.info("RP-PhotoCuration", "Purging cache because of changed algorithm version");

            SignatureCache.getInstance().clear();

            // reset view controllers
            ViewControllerUtils.purgeCache();
        }

        // update version
        SignatureCache.getInstance().setCacheVersion(8);

        CacheManager.initialize(this);

        DeviceManager.getInstance().setRefreshing(true);
        BackgroundMonitor.getInstance().start();

        TransferManager.getInstance().initialize();

        EventBus.getInstance().postNotification("app.started", null, this);

        initUi();
    }

    /**
     * Collects each required permission that is missing and returns true if the list is non-empty.
     * If none are missing the list stays empty and the result is false.
     */
    private boolean hasPendingPermissionRequests() {

        List<String> requiredPermissions = new ArrayList<>();
        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionHelper.isPermissionMissing(permission)) {
                requiredPermissions.add(permission);
            }
        }

       return !requiredPermissions.isEmpty();
    }

    private void flushEventTracker() {
        EventTracker.getInstance().flush();
    }

    @Override
    public void handleNotification(String name, Object object,
                                   Object userData) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwarded only while the helper is alive, since onDestroy releases it and sets it to
        // null.
        if (permissionHelper != null) permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Callback of the SDK invocation manager. It records the result, unless one was already set,
     * then asks the app state to finish the activity.
     */
    @Override
    public void sendResultToCallerAndFinish(int resultCode, Intent data) {


        setResultOnce(resultCode, data);
        AppState.getInstance().finishActivity();
    }

    /**
     * The first result wins. For example, if the pick is rejected with 2, the RESULT_CANCELED
     * fallback in onDestroy is ignored.
     */
    private void setResultOnce(int resultCode, Intent data) {
        if (!resultSet) {
            setResult(resultCode, data);
            resultSet = true;
        }
    }

//endregion
    // ----------------------------------------------------------
//region Content view management

    @Override
    public void setContentView(int layoutResId) {
        // The view is inflated without a parent, and the two-argument overload then gives it
        // MATCH_PARENT in both directions.
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Setting the same view again does nothing. When the view changes, the listener moves from
        // the old view to the new one, so layout callbacks come only from the current content.
        if (contentView != view) {
            if (contentView != null) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            super.setContentView(view, params);

            contentView = view;

            if (contentView != null) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

//endregion
    // ----------------------------------------------------------
//region View.OnGlobalLayoutListener

    @Override
    public void onGlobalLayout() {
        // check keyboard visibility
        View decorView = getWindow().getDecorView();
        // Skipped while the window is hidden, since the visible frame is not meaningful then.
        if (decorView.getWindowVisibility() == View.VISIBLE) {
            decorView.getWindowVisibleDisplayFrame(visibleFrame);

            int height = decorView.getRootView().getHeight();

            // The keyboard counts as shown when more than a quarter of the root height is covered.
            // For example, with a root height of 2000, a visible frame 1100 tall leaves 900
            // covered, which is more than 500, so it is shown; a frame 1900 tall leaves 100
            // covered, so it is not.
            boolean keyboardVisible = (height - (visibleFrame.bottom - visibleFrame.top)) > (height / 4);

            // Posts only on the first measurement or when the state flips, not on every layout
            // pass.
            if ((this.keyboardVisible == null) || (this.keyboardVisible != keyboardVisible)) {
                this.keyboardVisible = keyboardVisible;

                EventBus.getInstance().postNotification("app.keyboard_visibility_changed", this.keyboardVisible, AppState.getInstance());
            }
        }
    }

//endregion
    // ----------------------------------------------------------
//region Story selection

    private void presentStorySelection(Intent intent) {

        // A non-null status from the invocation manager ends the session with that status before
        // any items are read.
        Integer result = SdkInvocationManager.getInstance().checkInvocation(intent, this);

        if (result != null) {
            sendInvocationEndResult(result);
            return;
        }

        // The "Story" extra must be a PhotoCollageProxy. Items that MediaItem.createFromProxy
        // cannot convert are dropped without notice.
        PhotoCollageProxy proxy = (PhotoCollageProxy)intent.getSerializableExtra("Story");
        List<MediaItemProxy> mediaItemProxyList = proxy.getMediaItems();

        List<MediaItem> mediaItemList = new ArrayList<>();
        for (MediaItemProxy itemProxy : mediaItemProxyList) {
            MediaItem mediaItem = MediaItem.createFromProxy(itemProxy);
            if (mediaItem != null) {
                mediaItemList.add(mediaItem);
            }
        }

        // If no item could be converted, the session ends with code 7 instead of opening an empty
        // editor.
        if (mediaItemList.size() == 0) {
            sendInvocationEndResult(7);
            return;
        }

        final Selection selection = new Selection(mediaItemList);

        // Runs once AppSettings is ready. It hides the presentation container, opens the editor
        // and keeps the controller for cell edit results. When the editor finishes, result 1
        // becomes RESULT_OK and any other value becomes RESULT_CANCELED, and the caller gets an
        // intent built by the invocation manager.
        Runnable presentTask = new Runnable() {
                @Override
                public void run() {

                    presentationContainer.setVisibility(View.GONE);
                    currentViewController = ActionService.getInstance().presentPhotoCollageEditor(selection, new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                            int resultCode;

                            if (result == 1) {
                                resultCode = Activity.RESULT_OK;
                            } else {
                                resultCode = Activity.RESULT_CANCELED;
                            }
                            Intent resultIntent = SdkInvocationManager.getInstance().createResultIntent(resultCode);

                            sendResultToCallerAndFinish(resultCode, resultIntent);
                        }
                    });
                }
            };
        AppSettings.getInstance().runWhenReady(presentTask);
    }

    private void initUi() {
        Logger.debug("RP-Application", "onCreate - initUI");

        // The Handler is bound to the main looper, so handleIntent runs after onCreate returns and
        // not inside it.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        });
        Logger.debug("RP-Application", "onCreate - initUI done");
    }


    private void handleIntent(Intent intent) {
        // Every intent goes through the pick checks, so a deferred intent without the expected
        // data URI ends the session with code 2.
        handlePickIntent(intent);
    }

    private File getTmpEditDir() {
        // A fixed subfolder of the app cache. If it cannot be created, the edited photo goes
        // straight into the cache directory.
        File dir = new File(this.getCacheDir(), "RTCollageTmp");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                Logger.error("RP-Application", "Cannot create tmp dir for editing collage photo");
                return getCacheDir();
            }
        }
        dir.deleteOnExit();
        return dir;
    }

    private void clearPendingTrackingNames() {
        // clear pending category and source for event tracking, after the next run-loop iteration
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // fall back to App Icon/Other when the app state isn't active
                if (AppState.getInstance().isActivityGone()) {
                    if (pendingCategory == null) {
                        pendingCategory = "App_Icon";
                    }
                    if (pendingSource == null) {
                        pendingSource = "Other";
                    }
                }
                pendingCategory = pendingSource = null;

            }
        });
    }

    private void cancelAndFinish() {
        // The launching intent, or an empty one if there is none, is sent back as the result data
        // with extra resultCode 9 and RESULT_CANCELED.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("resultCode", 9);
        setResultOnce(RESULT_CANCELED, intent);
        AppState.getInstance().finishActivity();
    }

    @Override
    public Activity getTargetActivity() {
        return this;
    }


    public void editCellPhoto(String photoPath) {
        // Locale.US keeps the digits ASCII whatever the device locale. For example, a save at
        // 14:05:09 gives a name ending in "_140509.jpg".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String filenameTimestamp = format.format(new Date());
        String newFilename = "collagePhoto_" + filenameTimestamp + ".jpg";
        File destDir = getTmpEditDir();

        PhotoEditorOptions options = new PhotoEditorOptions();
        // The editor closes after saving and shows no custom action, no sharing and no toast, so
        // control comes straight back to onActivityResult.
        options.setCloseAfterSave(true);
        options.setCustomActionEnabled(false);
        options.setSharingEnabled(false);
        options.setShowToastAfterSave(false);
        options.setFileName(newFilename);

        Intent photoEditorIntent = PhotoEditorIntentFactory
                .createIntent(this, photoPath, destDir, options, "Collage Editor");

        // The editor runs as a separate activity. Request code 555 is matched in onActivityResult
        // to send the saved file back to the collage.
        startActivityForResult(photoEditorIntent, 555);
    }


//region Result from Editor

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 256 sends scene-edit events out on the event bus. Request code 555 is the
        // cell photo editor launched by editCellPhoto.
        if (requestCode == 256) {
            onEditSceneResult(resultCode, data);
        } else if (requestCode == 555) {

            // This activity is registered again as the current one in the app state after
            // returning from the editor activity.
            AppState.getInstance().setActivity(this);

            if (resultCode == RESULT_OK) {

                int resultCode2 = data.getIntExtra("resultCode", -1);
                String photoPath = data.getStringExtra("PhotoEditResult");
                // An inner code of -1 with a non-empty path replaces the old cell photo, whose
                // path is read from the editor bundle. An inner code of 1 or more is an edit
                // failure. Any other case, such as -1 with an empty path, is logged as cancelled.
                if (resultCode2 == -1 && ViewControllerUtils.isNotEmpty(photoPath)) {

                    Bundle photoEditBundle = data.getBundleExtra("PhotoEditorBundle");
                    String oldImagePath = photoEditBundle.getString("params_image_uri");

                    currentViewController.replaceCellPhoto(photoPath, oldImagePath);

                } else if (resultCode2 >= 1) {
                    Toast.makeText(this, StringResIds.photo_edit_failed, Toast.LENGTH_LONG).show();
                    Logger.error("RP-Collage", "Error editing photo. Result code=" + resultCode2);
                } else {
                    Logger.warn("RP-Collage", "Editing photo collage item canceled");
                }
            }

        }
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are mapped to events. Any other result code is dropped
     * without a notification.
     */
    private void onEditSceneResult(int resultCode, Intent data) {
        String eventType;

        if (resultCode == Activity.RESULT_OK) {
            eventType = "activity.story.edit.scene.did_finish";
        } else if (resultCode == Activity.RESULT_CANCELED) {
            eventType =  "activity.story.edit.scene.canceled";
        } else {
            return;
        }

        EventBus.getInstance().postNotification(eventType, data, this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back press does not finish the activity here;
        // SdkInvocationManager decides what happens.
        SdkInvocationManager.getInstance().handleBackPressed();
    }

//endregion
}
