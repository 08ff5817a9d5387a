/*
 * An activity started by an external caller through a realtimes SDK play request. It plays the
 * requested story and returns a result code to the caller. onCreate registers the activity and its
 * permission manager with AppState, then checks SDK initialization, permissions and free storage,
 * finishing early with a result if a check fails. It then initializes the media, caching, tracking
 * and device subsystems and posts the handling of the launch intent. The intent is checked and
 * either played or answered with a result code. All exits go through setResultOnce, so the first
 * result set wins. onDestroy releases what onCreate set up and clears the shared singletons.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.media4.EventCache;
import app.media4.SignatureCache;
import app.media4.TransferManager;
import app.res.LayoutIds;
import app.res.StringResIds;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.StoryAudioOptionsController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.SdkInvocationManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.action.TransferStatusNotifier;
import com.altarel.IMP.ui.view.PopupPanel;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.ChoiceDialogController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderFactory;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewControllerUtils;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.sdksupport.SdkCompatibility;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.AppContext;

import java.io.File;
import java.util.ArrayList;

import actions.ActionService;

import background.BackgroundMonitor;
import notification.NotificationBar;

import common.EventBus;
import core.LocaleManager;
import logging.Logger;
import common.NotificationListener;

import settings.AppSettings;

public class StoryEditorActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, NotificationListener, PermissionRequestManager.TargetActivityProvider, SdkInvocationManager.ResultTarget
{

    /**
     * Null until the first visible layout pass measures the keyboard, so the first measurement is
     * always posted.
     */
    private Boolean keyboardVisible;
    private String sourceName;
    private String sourceCategory;
    /**
     * True when onCreate stopped for low storage, before the subsystems released in onDestroy were
     * initialized.
     */
    private boolean lowStorageExit;
    private View contentView;
    private Rect visibleFrame;
    /**
     * Guards setResultOnce so that only the first result reaches the caller.
     */
    private boolean resultSet;
    /**
     * Holds a non-pick intent from onNewIntent until the next onRestart or onResume handles it.
     */
    private Intent pendingIntent;
    private int orientation;
    private Handler handler;
    private Handler postHandler;
    /**
     * Static, so it reflects whichever instance last ran onResume or onPause.
     */
    private static boolean foreground;
    private PermissionRequestManager permissionManager;
    private void onStartHook()
    {
    }
    private void onStopHook()
    {
    }
    /**
     * Inflates with a null parent and routes through the View overload, so the layout listener is
     * attached whichever overload is used.
     */
    @Override
    public void setContentView(int resId)
    {
        setContentView(getLayoutInflater().inflate(resId, null));
    }
    @Override
    public void setContentView(View view)
    {
        // Passes -1 for both dimensions, which is ViewGroup.LayoutParams.MATCH_PARENT.
        setContentView(view, new ViewGroup.LayoutParams(-1, -1));
    }
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        // Moves the global layout listener from the old content view to the new one. Setting the
        // same view again does nothing, so the listener is never added twice.
        if (contentView != view)
        {
            if (contentView != null)
            {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            super.setContentView(view, params);
            contentView = view;
            if (contentView != null)
            {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onGlobalLayout()
    {
        View rootView = getWindow().getDecorView();
        // Measures only while the window is visible, because the visible frame is not meaningful
        // otherwise.
        if (rootView.getWindowVisibility() == View.VISIBLE)
        {
            rootView.getWindowVisibleDisplayFrame(visibleFrame);
            int screenHeight = rootView.getRootView().getHeight();

            int keyboardHeight = screenHeight - (visibleFrame.bottom - visibleFrame.top);
            // The keyboard counts as shown when more than a quarter of the root height is hidden.
            // Example: a root height of 2000 with a visible frame 1200 tall leaves 800 hidden,
            // which exceeds 500, so the keyboard is visible.
            boolean isKeyboardVisible = keyboardHeight > screenHeight / 4;

            // Posts only on a change of state, not on every layout pass.
            if (keyboardVisible == null || keyboardVisible.booleanValue() != isKeyboardVisible)
            {
                keyboardVisible = isKeyboardVisible;
                EventBus.getInstance().postNotification("app.keyboard_visibility_changed", keyboardVisible, AppState.getInstance());
            }
        }
    }

    private void finishWithResultCode(int resultCode)
    {
        // The same code is both the activity result code and the resultCode extra of this
        // end-of-invocation intent.
        Intent intent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        intent.putExtra("resultCode", resultCode);
        sendResultToCallerAndFinish(resultCode, intent);
    }

    private void handlePickIntent(Intent intent)
    {
        Uri shareUri = intent.getData();
        if ((shareUri == null) || "realtimes".equals(shareUri.getScheme()) == false || shareUri.getSchemeSpecificPart().equals("//play/from_sdk") == false)
        {
            sendResultToCallerAndFinish(2, null);
        } else
        {
            String callerSDKVersion = intent.getStringExtra("SDK_VERSION");
            // A caller whose SDK_VERSION appears in the unsupported set finishes with result code
            // 3 without playing anything.
            if (SdkCompatibility.unsupportedVersions.contains(callerSDKVersion))
            {
                sendResultToCallerAndFinish(3, null);
            } else
            {
                // try to play story, if possible
                handleSdkPlayIntent(intent);
            }
        }
    }

    private void setResultOnce(int resultCode, Intent intent)
    {
        // Later calls are ignored, so an early failure result cannot be overwritten by the cancel
        // that onDestroy sets.
        if (resultSet == false)
        {
            setResult(resultCode, intent);
            resultSet = true;
        }
    }

    private void handleSdkPlayIntent(Intent intent)
    {
        //sdk checking
        Integer resultCode = SdkInvocationManager.getInstance().checkInvocation(intent, this);

        // A non-null code from the invocation check means the request cannot be served, so the
        // activity finishes with that code.
        if (resultCode != null)
        {
            finishWithResultCode(resultCode.intValue());
            return;
        }
        // The story comes from the serializable "Story" extra that the SDK caller supplied.
        final RealTimesGroup group = RealTimesGroup.fromStoryProxy((StoryProxy)intent.getSerializableExtra("Story"));
        final AppConfig appConfig = AppSettings.getConfig();

        // The preparation spinner is shown only when the config is an external player.
        if (appConfig.isExternalPlayer())
        {
            GalleryViewController.showPreparationSpinnerForTargetGroup(group, this);
        }
        appConfig.runSafely(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    appConfig.playStory(group, StoryEditorActivity.this);
                                }
                            }
        );
    }

    private void handleIntent(Intent intent)
    {
        handlePickIntent(intent);
    }

    @Override
    public void handleNotification(String name, Object sender, Object data)
    {}

    /**
     * Updated in onCreate and onConfigurationChanged, which also posts an event when it changes.
     */
    public int getOrientation()
    {
        return orientation;
    }

    /**
     * Looks up the id in the activity first, then in the active dialog's content view. Open popup
     * panels are searched only when that dialog exists, has a content view and lacks the id, and
     * the first panel that matches wins.
     */
    public View findView(int resId)
    {
        View view = findViewById(resId);

        if (view == null)
        {
            ViewController vc = ViewController.getActiveDialog();

            if (vc != null)
            {
                view = vc.getContentView();

                if (view != null)
                {
                    view = view.findViewById(resId);

                    if (view == null)
                    {
                        ArrayList<ViewGroup> lst = PopupPanel.getOpenPanels();

                        for (int i = 0; i < lst.size(); ++i)
                        {
                            view = lst.get(i).findViewById(resId);

                            if (view != null)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return view;
    }

    public static boolean isInForeground()
    {
        return foreground;
    }

    public static final String NOTIFICATION_MUSIC_PICKER_CANCELED = "activity.music_picker.canceled";
    public static final String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH = "featuredtracks.activity.did_finish";
    public static final String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED = "featuredtracks.activity.canceled";
    public static final String NOTIFICATION_MUSIC_PICKER_DID_FINISH = "actvitiy.music_picker.did_finish";
    /**
     * Compared with getUsableSpace, which counts bytes, so the activity needs at least 512000 free
     * bytes on the data partition.
     */
    public static final long MINIMUM_FREE_STORAGE_REQUIREMENT = 512000L;
    private void finishWithMissingPermissions()
    {
        // Returns the launching intent itself as the result data, with the resultCode extra set to
        // 9, and reports RESULT_CANCELED.
        Intent result = getIntent();

        if (result == null)
        {
            result = new Intent();
        }
        int resultCode = 9;
        result.putExtra("resultCode", resultCode);
        setResultOnce(Activity.RESULT_CANCELED, result);

        AppState.getInstance().finishActivity();
    }

    /**
     * True when any permission in MinimumPermissionsValidationActivity.S_PERMISSIONS is not
     * granted. It needs permissionManager to be set, which onCreate does first.
     */
    private boolean hasMissingPermissions()
    {
        ArrayList<String> missingPermissions = new ArrayList<String>();

        for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS)
        {
            if (permissionManager.isPermissionMissing(permission))
            {
                missingPermissions.add(permission);
            }
        }
        return (missingPermissions.isEmpty() == false);
    }

    private void initAnalyticsSource()
    {
        // Runs on a later turn of the main looper, after onResume has returned. The defaults are
        // applied only while the activity is still live, and both fields are cleared afterwards.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {

                AppState appState = AppState.getInstance();

                if (appState.isActivityGone() == false)
                {
                    // source info for analytics
                    if (sourceName == null)
                    {
                        sourceName = "App_Icon";
                    }
                    if (sourceCategory == null)
                    {
                        sourceCategory = "Other";
                    }
                }

                sourceName = null;
                sourceCategory = null;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug("RP-Application", "onCreate: " + this);
        Logger.debug("RP-Application", "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);

        // The first activity instance records the Application. Later instances keep the one
        // already stored.
        if (AppState.getInstance().getApplication() == null)
        {
            AppState.getInstance().setApplication(getApplication());
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Created before any permission check because hasMissingPermissions reads it. The
        // constructor needs this activity as its target.
        permissionManager = new PermissionRequestManager(this);
        EventBus.initialize();
        AppState.getInstance().setActivity(this);
        AppState.getInstance().setPermissionManager(permissionManager);

        // Passes null instead of savedInstanceState, so the framework restores no saved state into
        // this instance.
        super.onCreate(null);

        // Without an initialized SDK, the caller gets RESULT_CANCELED before any subsystem is
        // touched.
        if (!RealTimesSDK.isInitialized())
        {
            // Close immediately if the SDK is not initialized
            sendResultToCallerAndFinish(Activity.RESULT_CANCELED, null);
            return;
        }

        RealTimesSDK.isValid(savedInstanceState);

        PlaceholderFactory.initialize(this);

        if (hasMissingPermissions())

        {
            finishWithMissingPermissions();
            return;
        }
        Intent intent = getIntent();
        SdkInvocationManager.getInstance().checkInvocation(intent, this);
        // Checked before any subsystem is initialized. This is why onDestroy skips their release
        // when lowStorageExit is set.
        if (Environment.getDataDirectory().getUsableSpace() < MINIMUM_FREE_STORAGE_REQUIREMENT)
        {
            Toast.makeText(this, StringResIds.lowStorageMessage, Toast.LENGTH_LONG).show();
            lowStorageExit = true;
            AppState.getInstance().finishActivity();
            return;
        }

        visibleFrame = new Rect();

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        orientation = config.orientation;
        LocaleManager.getInstance().setLocale(config.locale);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        GenericMediaTileView.initMetrics(resources, metrics);

        // Skipped when content was already set, so the layout listener is not moved again.
        if (contentView == null)
        {
            setContentView(LayoutIds.storyEditorActivity);
        }
        ActionService.initialize(this);

        EventTracker.initialize(this);

        NotificationBar.initialize();

        try
        {
            // A database downgrade stops setup here. The dialog's only button finishes the
            // activity, and the remaining subsystems are never initialized.
            MediaLibrary.init(this);
        } catch (SQLitePersistentStoreDowngradeException e)
        {
            ChoiceDialogController.showDialog(StringResIds.databaseDowngradeTitle, StringResIds.databaseDowngradeMessage, StringResIds.closeButton, new ViewController.PresentationCompletionHandler()
            {

                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int resultCode)
                {
                    finish();
                }
            });

            return;
        }

        AppContext.initialize(this);
        MediaScanner.initialize(this);

        DeviceManager.init(this);

        initializeApp(savedInstanceState);


    }

    private void initializeApp(Bundle savedInstanceState)
    {
        ImageManager.initialize(this);
        ImageManager.getInstance().start();

        TransferManager.retain(this);
        startEventTracking();

        File root = AppSettings.getConfig().getCacheDirectory(this, true);

        // Without a cache directory, the signature cache is left uninitialized, but the version
        // check below still runs.
        if (root != null)
        {
            SignatureCache.getInstance().init(root);
        }

        // purge the cache when the algorithm version has changed
        if (SignatureCache.getInstance().getCacheVersion() < 8)
        {
            Logger.info("RP-PhotoCuration", "Purging cache because of changed algorithm version");
            SignatureCache.getInstance().clear();
            ViewControllerUtils.purgeCache();
        }
        SignatureCache.getInstance().setCacheVersion(8);

        CacheManager.initialize(this);

        DeviceManager.getInstance().setRefreshing(true);

        BackgroundMonitor.getInstance().start();

        TransferManager.getInstance().initialize();

        // Posted before initUI queues the intent handling, so listeners see app.started before any
        // story starts playing.
        EventBus.getInstance().postNotification("app.started", null, this);

        initUI();
    }

    private void initUI()
    {
        Logger.debug("RP-Application", "onCreate - initUI");
        Handler handler = new Handler();

        // Posted rather than called, so the launch intent is handled after onCreate and the rest
        // of the start-up lifecycle have run.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                handleIntent(getIntent());
            }
        });

        Logger.debug("RP-Application", "onCreate - initUI done");
    }

    private void startEventTracking()
    {
        EventTracker.getInstance().start();
    }

    private void handleFeaturedTracksResult(int resultCode, Intent data)
    {
        // Only RESULT_OK and RESULT_CANCELED post an event. Any other result code is ignored, and
        // the same holds for the two handlers below.
        if (resultCode == Activity.RESULT_OK)
        {
            EventBus.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH, data, this);
        } else if (resultCode == Activity.RESULT_CANCELED)
        {
            EventBus.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED, data, this);
        }
    }

    private void handleMusicPickerResult(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            EventBus.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_DID_FINISH, data, this);
        } else if (resultCode == Activity.RESULT_CANCELED)
        {
            EventBus.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_CANCELED, data, this);
        }
    }

    private  void handleSceneEditResult(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            EventBus.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH, data, this);
        } else if (resultCode == Activity.RESULT_CANCELED)
        {
            EventBus.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_CANCELED, data, this);
        }
    }

    public static final String NOTIFICATION_STORY_EDIT_SCENES_CANCELED = "activity.story.edit.scene.canceled";
    public static final String NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH = "activity.story.edit.scene.did_finish";
    // startActivityForResult request codes
    public static final int FEATURED_TRACKS_ACTIVITY_RESULT = 201;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes results by request code: 201 for featured tracks, the music picker's code, and
        // 256 for scene editing. Other codes are ignored.
        if (requestCode == FEATURED_TRACKS_ACTIVITY_RESULT)
        {
            handleFeaturedTracksResult(resultCode, data);
        } else if (requestCode == StoryAudioOptionsController.MUSIC_PICKER_REQUEST_CODE)
        {
            handleMusicPickerResult(resultCode, data);
        }
        else if (requestCode == 256)
        {
            handleSceneEditResult(resultCode, data);
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();

        Logger.debug("RP-Application", "onStart");

        Intent inAppBillingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        inAppBillingServiceIntent.setPackage("com.android.vending");

        onStartHook();

        EventBus.getInstance().postNotification("app.resumed", null, AppState.getInstance());
    }

    @Override
    public void onRestart()
    {
        Logger.debug("RP-Application", "onRestart");

        super.onRestart();

        // Whichever of onRestart and onResume runs first takes the pending intent and nulls it, so
        // it is handled only once.
        if (pendingIntent != null)
        {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }
        // Rescans media and resumes background work that onStop suspended.
        MediaScanner.getInstance().rescan(null);
        BackgroundMonitor.getInstance().resume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        foreground = true;
        Logger.debug("RP-Application", "onResume");
        // Rechecked on every resume because permissions can be revoked while the activity is in
        // the background.
        if (hasMissingPermissions())
        {
            finishWithMissingPermissions();
            return;
        }
        if (pendingIntent != null)
        {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }

        initAnalyticsSource();

    }

    @Override
    public void onTrimMemory(int level)
    {
        Logger.warning("RP-Application", "Low on memory level: " + level);

        MediaLibrary library = MediaLibrary.getInstance();

        if (library != null)
        {
            library.trimMemory(level);
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        if (permissionManager != null)
        {
            // Results are dropped once onDestroy has released the manager.
            permissionManager.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.debug("RP-Application", "onSaveInstanceState(" + outState + ")");

        // Records whether the activity is being recreated because of a configuration change.
        outState.putBoolean("configchange", getChangingConfigurations() != 0);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Logger.debug("RP-Application", "onConfigurationChanged(" + newConfig + ")");
        // Other configuration changes are passed to super without posting an event.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            EventBus.getInstance().postNotification("app.screen_orientation_changed", newConfig, AppState.getInstance());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Pick intents are handled at once. Any other intent waits for the next onRestart or
        // onResume.
        if (Intent.ACTION_PICK.equals(intent.getAction()))
        {
            handlePickIntent(intent);
        } else
        {
            pendingIntent = intent;
        }
    }

    @Override
    public void onStop()
    {
        Logger.debug("RP-Application", "onStop");

        // Notifies listeners before events are flushed and background work is suspended.
        EventBus.getInstance().postNotification("app.suspending", null, AppState.getInstance());

        EventTracker.getInstance().flush();

        BackgroundMonitor.getInstance().suspend();

        onStopHook();

        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // The gallery controller may consume the back press. Only when it does not does the
        // default handling run.
        if (GalleryViewController.onBackPressed() == false)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cleared on every pause, so isInForeground is true only between onResume and onPause.
        foreground = false;
        Logger.debug("RP-Application", "onPause: " + this);
    }

    @Override
    public void onDestroy()
    {
        Logger.debug("RP-Application", "onDestroy: " + this);

        super.onDestroy();

        if (postHandler != null)
        {
            postHandler.removeCallbacksAndMessages(null);

            postHandler = null;
        }

        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);

            handler = null;
        }

        if (permissionManager != null)
        {
            // Saves the requested permission names and drops pending callbacks before the
            // reference is cleared.
            permissionManager.release();

            permissionManager = null;
        }
        EventBus.getInstance().postNotification("app.terminating", null, AppState.getInstance());

        // A low-storage exit returned from onCreate before these subsystems started, so their
        // release is skipped and only the flag is reset.
        if (lowStorageExit)
        {
            lowStorageExit = false;
        } else
        {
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
        ViewControllerUtils.enabled = false;

        EventBus.release();

        Logger.debug("RP-Application", "onDestroy: " + this + " (done)");

        // Unregisters from AppState after the termination event, so listeners handling
        // app.terminating can still reach this activity.
        AppState.getInstance().setActivity(null);
        AppState.getInstance().setPermissionManager(null);

        PlaceholderFactory.release();

        // If nothing set a result earlier, the caller receives RESULT_CANCELED.
        if (!resultSet)
        {
            setResultOnce(Activity.RESULT_CANCELED, null);
        }

        EventCache.clearInstance();
        SdkInvocationManager.clearInstance();
        LocaleManager.clearInstance();
        contentView = null;
    }

    @Override
    public Activity getTargetActivity()
    {
        return this;
    }

    @Override
    public void sendResultToCallerAndFinish(int resultCode, Intent data)
    {

        // Sets the result before finishing, and only the first result counts. finishActivity also
        // raises AppState's finishing flag, so isActivityGone turns true at once.
        setResultOnce(resultCode, data);
        AppState.getInstance().finishActivity();
    }
}
