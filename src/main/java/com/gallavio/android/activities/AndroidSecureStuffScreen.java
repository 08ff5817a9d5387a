/*
 * Shows the device's gallery and music rows with their unprotected-item state, and lets the user
 * start a selective upload for either row. onCreate binds the views and builds a
 * ThisDeviceController presenter, fed with pending-upload counts observed for the rows with ids
 * 2048 and 512. It then fills the header and buttons, registers bus listeners and asks for a
 * refresh. The presenter reports back through the ThisDeviceView setters, each keyed by the same
 * 2048 or 512 row id, and they change views on the UI thread. The two Boolean flags that
 * setItemState stores decide the header once both rows have reported, and they also write the
 * unprotected-items flag into the configuration.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.TintHelper;
import com.gallavio.android.TooltipManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.ThisDeviceController;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import app.screen.ThisDeviceView;

/**
 * The activity responsible for displaying the "This Device" screen, showing the assets that are not secure and
 * allowing the users to define which media should be uploaded.
 */
public class AndroidSecureStuffScreen extends BaseActivity implements ThisDeviceView {

    private static final String TAG_LOG = "AndroidSecureStuffScreen";
    /**
     * Static, so it is shared by every instance of this activity in the process: once
     * showWatchfolderTooltip sets it, no later instance schedules the tooltip again until the
     * process restarts.
     */
    private static boolean tooltipShown = false;

    // Items in the header
    private ImageView headerIcon;
    private TextView headerTitle;
    private TextView headerMessage;

    // Checkbox "alert me when there are new unsecured files"
    private CheckBox alertCheckbox;

    // Items in the table
    private ImageButton galleryUploadButton;
    private ImageButton musicUploadButton;
    private ProgressBar galleryScanProgress;
    private ProgressBar musicScanProgress;
    private TextView galleryCounter;
    private TextView musicCounter;
    private TextView galleryTag;
    private TextView musicTag;
    private TextView galleryMessage;
    private TextView musicMessage;
    private ImageView galleryStatusIcon;
    private ImageView musicStatusIcon;
    private ImageView galleryLock;
    private ImageView musicLock;

    /**
     * Created in onCreate. Its bus listeners are registered in onCreate and onResume and
     * unregistered in onDestroy, and it reaches this activity through the ThisDeviceView
     * callbacks.
     */
    private ThisDeviceController presenter;

    /**
     * Null until setItemState has run for the matching row; the header logic in setItemState waits
     * until both flags are non-null. Only read and written inside runOnUiThread blocks.
     */
    private Boolean gallerySecured;
    private Boolean musicSecured;

    /**
     * A single filter instance is shared by both status icons. setItemUnsecured removes it and puts
     * it back.
     */
    private ColorFilter sourceColorFilter;

    private Configuration configuration;

    private Controller controller;

    /**
     * Creates the activity
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NotificationAnalytics.trackClickFromIntent(getIntent());
        // The controller must be set before the configuration is read on the next line, and before
        // the presenter, the tooltip check and the button listeners use it.
        controller = AppInitializer.getInstanceCompat(this.getApplicationContext()).getController();
        configuration = controller.getConfiguration();

        // Tracking open event
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.ACTION, ExtraValue.THIS_DEVICE_GOTO);
        Bundle b = getIntent().getExtras();
        // The origin is added only when the intent carries the SECURE_STUFF string extra equal to
        // FROM_NOTIFICATION; a missing bundle or extra leaves the event with only its action.
        if(b != null && b.getString("SECURE_STUFF") != null && b.getString("SECURE_STUFF").equals("FROM_NOTIFICATION")){
            extras.putValue(ExtraKey.ORIGIN, ExtraValue.THIS_DEVICE_GOTO_NATIVE_NOTIFICATION);
        }
        AnalyticsHolder.monitor.trackEvent(Event.SECURE_STUFF, extras);

		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(com.gallavio.zefiro.R.layout.actthisdevice);

        headerIcon = (ImageView)findViewById(R.id.thisdevice_unprotecteditem_header_icon);
        headerTitle = (TextView)findViewById(R.id.thisdevice_header_title);
        headerMessage = (TextView)findViewById(R.id.thisdevice_header_message);
        galleryUploadButton = (ImageButton)findViewById(R.id.thisdevice_selective_upload_gallery);
        musicUploadButton = (ImageButton)findViewById(R.id.thisdevice_selective_upload_music);
        galleryTag = (TextView)findViewById(R.id.thisdevice_row_lbltag_gallery);
        musicTag = (TextView)findViewById(R.id.thisdevice_row_lbltag_music);
        galleryMessage = (TextView)findViewById(R.id.thisdevice_row_lblmessage_gallery);
        musicMessage = (TextView)findViewById(R.id.thisdevice_row_lblmessage_music);
        galleryScanProgress = (ProgressBar)findViewById(R.id.thisdevice_row_scan_progress_gallery);
        galleryCounter = (TextView)findViewById(R.id.thisdevice_row_lblcounter_gallery);
        musicScanProgress = (ProgressBar)findViewById(R.id.thisdevice_row_scan_progress_music);
        musicCounter = (TextView)findViewById(R.id.thisdevice_row_lblcounter_music);

        // Built once from the sources colour and reused. setItemUnsecured clears it from a status
        // icon and later sets this same instance back.
        sourceColorFilter = TintHelper.createColorFilter(getResources().getColor(R.color.thisdevice_sources_color));

        galleryStatusIcon = (ImageView)findViewById(R.id.thisdevice_row_unprotected_items_imgstatusicongallery);
        galleryStatusIcon.setColorFilter(sourceColorFilter);
        musicStatusIcon = (ImageView)findViewById(R.id.thisdevice_row_imgstatusiconmusic);
        musicStatusIcon.setColorFilter(sourceColorFilter);
        galleryLock = (ImageView)findViewById(R.id.thisdevice_gallery_secured_lock);
        musicLock = (ImageView)findViewById(R.id.thisdevice_music_secured_lock);

        alertCheckbox = (CheckBox)findViewById(R.id.thisdevice_sidemenu_alert_checkbox);

        // 2048 is the gallery row, 512 the music row
        presenter = new ThisDeviceController(this, controller, new UnprotectedItemsNotifier(controller),
                PendingUploadRepository.getInstance(this.getApplicationContext()).observeCountForRefreshable(2048),
                PendingUploadRepository.getInstance(this.getApplicationContext()).observeCountForRefreshable(512));

        // The presenter must exist before these three calls, since each one reads texts or state
        // from it.
        updateHeader();
        setupUploadButtons();
        setupAlertCheckbox();

        // Show the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(presenter.getSecureTitle());

        // The presenter reports back through the ThisDeviceView setters below, which may be called from
        // any thread. Each setter posts its view changes with runOnUiThread.
        presenter.registerBusListeners();
        // Called after every view field is bound, since the setters it leads to write to those
        // fields.
        presenter.refresh();
    }

    /**
     * Creates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // Inflates the menu holding the watchfolder item; showWatchfolderTooltip anchors to that
        // item's view when it is laid out.
        menuInflater.inflate(R.menu.menu_secure_your_stuff, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerBusListeners calls in onCreate and onResume, so the presenter's
        // listeners are removed along with the activity.
        presenter.unregisterBusListeners();
    }

    // Handle all menubar/item events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuid_secure_your_stuff_watchfolders:
                // Watchfolder selection is handed to the presenter and the menu event is consumed.
                presenter.openWatchfolderSelection();
                return true;
            case android.R.id.home:
                // The action bar up arrow behaves like the back key.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refresh secure your stuff screen
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.registerBusListeners();
        // Republishes the current counts to the row setters each time the screen comes back to the
        // foreground.
        presenter.publishCounts();
        maybeShowTooltip();
    }

    /**
     * Shows the watchfolder tooltip if all the following conditions are satisfied:
     * - the tooltip has never been shown before
     * - the user has never selected a watchfolder
     */
    private void maybeShowTooltip() {
        WatchFolderHandler watchFolderHandler = controller.getSourceList();
        // Scheduled only while the static flag is unset and no watchfolder bucket has been
        // selected; with at least one selected id, nothing is scheduled.
        if (!tooltipShown && watchFolderHandler.getSelectedBucketIds().isEmpty()) {
            scheduleWatchfolderTooltip();
        }
    }

    /**
     * Starts a background thread that waits for 2 seconds and then sends a signal to the UI to show
     * the watchfolder tooltip
     */
    private void scheduleWatchfolderTooltip() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The 2-second wait runs on a new plain thread so the UI thread is not
                    // blocked. Any exception, such as an interrupt, ends the wait early, and the
                    // tooltip is still shown.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // ignore
                }
                showWatchfolderTooltipOnUi();
            }
        };
        Thread th = new Thread(runnable);
        th.start();
    }

    private void showWatchfolderTooltipOnUi() {
        // Moves back to the UI thread, because the caller is the background thread from
        // scheduleWatchfolderTooltip and views may only be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWatchfolderTooltip();
            }
        });
    }

    /**
     * Shows the tooltip anchored to the watchfolder menu item, if present, and marks it as shown
     */
    private void showWatchfolderTooltip() {
        // The anchor is the menu item's view, which is null when that item is not laid out; in
        // that case no tooltip appears.
        View tooltipAnchor = findViewById(R.id.menuid_secure_your_stuff_watchfolders);
        String tooltipMessage = Controller.getInstance().getSourceManager().getString("secure_stuff_watchfolder_baloon_content");
        if (tooltipAnchor != null) {
            getSupportActionBar().show();
            TooltipManager.showTooltip(this, tooltipAnchor, tooltipMessage, Tooltip.Gravity.BOTTOM);
        }
        // Set even when the anchor was missing, so the tooltip counts as shown and is not retried.
        tooltipShown = true;
    }

    /**
     * Sets up the alert checkbox which signals if the user should be alerted when
     * new unprotected items are detected
     */
    private void setupAlertCheckbox() {
        // The initial checked state comes from the configuration's side-menu alert flag, while
        // clicks pass the new state to presenter.setAutoUpload.
        alertCheckbox.setChecked(configuration.isSideMenuAlert());
        alertCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read after the click has toggled the box, so status is the new checked state.
                boolean status = ((CheckBox) v).isChecked();
                presenter.setAutoUpload(status);
                // Tracking event
                AnalyticsExtras extras = new AnalyticsExtras();
                extras.putValue(ExtraKey.ACTION, status?ExtraValue.THIS_DEVICE_NOTIFICATION_TRUE:ExtraValue.THIS_DEVICE_NOTIFICATION_FALSE);
                AnalyticsHolder.monitor.trackEvent(Event.SECURE_STUFF, extras);
            }
        });
    }

    /**
     * Updates the header of the screen according to the presence of unprotected items in the
     * enabled sources.
     */
    private void updateHeader() {

        // Sets the header before any row has reported. When isAutoUploadEnabled is true it shows
        // the unsecured icon and texts, and when false the secured ones. setItemState overwrites
        // this once both rows have reported.
        if (presenter.isAutoUploadEnabled()) {
            // unsecured header icon
            headerIcon.setImageResource(2131232590);
            headerTitle.setText(presenter.getUnsecuredTitle());
            headerMessage.setText(presenter.getUnsecuredMessage());
        } else {
            // secured header icon
            headerIcon.setImageResource(2131232587);
            headerTitle.setText(presenter.getSecuredTitle());
            headerMessage.setText(presenter.getSecuredMessage());
        }
    }

    /**
     * Updates the table with the gallery and music information
     */
    private void setupUploadButtons() {
        // The gallery tag gets the secured summary and the music tag gets the unsecured summary.
        galleryTag.setText(presenter.getSecuredSummary());
        musicTag.setText(presenter.getUnsecuredSummary());
        galleryUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The source is looked up by row id when the button is clicked: 2048 for the
                // gallery button here, 512 for music below.
                presenter.openSelectiveUpload(controller.getConnector().getSourceById(2048));
            }
        });

        musicUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                presenter.openSelectiveUpload(controller.getConnector().getSourceById(512));
            }
        });
    }

    @Override
    public void setItemText(final int itemId, final String s) {
        // Posted to the UI thread; showRowMessage makes the message view visible as it fills it.
        runOnUiThread(() -> showRowMessage(itemId, s));
    }

    /**
     * Shows the message of a given row
     *
     * @param itemId the id of the row where we want to show the message
     * @param s the message to be shown
     */
    private void showRowMessage(int itemId, String s) {
        // Ids other than 2048 and 512 match no case and change nothing.
        switch(itemId) {
            case 2048: {
                galleryMessage.setText(s);
                galleryMessage.setVisibility(View.VISIBLE);
                break;
            }
            case 512: {
                musicMessage.setText(s);
                musicMessage.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void trackUploadEvent(String title) {
        AnalyticsExtras extras = new AnalyticsExtras();
        // Runs on the caller's thread, since it touches no views; the title is mapped to an
        // analytics value for its source and sent with the upload action.
        extras.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraValueForSource(title));
        extras.putString(ExtraKey.ACTION, "upload");
        AnalyticsHolder.monitor.trackEvent(Event.SECURE_STUFF, extras);
    }

    @Override
    public void setItemState(final int itemId, final boolean counterVisible, final boolean secured) {
        // Per row, secured true shows the upload button, hides the lock and stores false in the
        // row flag. Secured false stores true and hides the button, showing the lock only when
        // counterVisible is true.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Set the button state according to itemId
                switch(itemId) {
                    case 2048: {
                        if (secured) {
                            galleryUploadButton.setVisibility(View.VISIBLE);
                            galleryLock.setVisibility(View.GONE);
                            gallerySecured = false;
                        } else {
                            gallerySecured = true;
                            if (counterVisible) {
                                galleryLock.setVisibility(View.VISIBLE);
                                galleryUploadButton.setVisibility(View.GONE);
                            } else {
                                galleryLock.setVisibility(View.GONE);
                                galleryUploadButton.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                    case 512: {
                        if (secured) {
                            musicUploadButton.setVisibility(View.VISIBLE);
                            musicLock.setVisibility(View.GONE);
                            musicSecured = false;
                        } else {
                            musicSecured = true;
                            if (counterVisible) {
                                musicLock.setVisibility(View.VISIBLE);
                                musicUploadButton.setVisibility(View.GONE);
                            } else {
                                musicLock.setVisibility(View.GONE);
                                musicUploadButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // Update the header according to gallery and music state
                if (gallerySecured != null && musicSecured != null) {
                    if (gallerySecured && musicSecured) {
                        Log.debug(TAG_LOG, "Settings header of this device with secure asserts");
                        headerIcon.setImageResource(2131232587);
                        headerTitle.setText(presenter.getSecuredTitle());
                        headerMessage.setText(presenter.getSecuredMessage());
                        configuration.setUnprotectedItemsPresent(false);
                    } else {
                        Log.debug(TAG_LOG, "Settings header of this device with unsecure asserts");
                        headerIcon.setImageResource(2131232590);
                        headerTitle.setText(presenter.getUnsecuredTitle());
                        headerMessage.setText(presenter.getUnsecuredMessage());
                        configuration.setUnprotectedItemsPresent(true);
                    }
                    // Configuration listeners are notified every time the header is recomputed,
                    // even when the stored value did not change.
                    configuration.notifyConfigurationChanged();
                }


            }
        });
    }

    @Override
    public void setItemUnsecured(final int itemId, final boolean unsecured) {
        // An unsecured row gets the unsecured background and loses the tint; a secured row gets
        // the secured background and the shared filter back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(itemId) {
                    case 2048: {
                        if (unsecured) {
                            galleryStatusIcon.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                            galleryStatusIcon.clearColorFilter();
                        } else {
                            galleryStatusIcon.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                            galleryStatusIcon.setColorFilter(sourceColorFilter);
                        }
                        break;
                    }
                    case 512: {
                        if (unsecured) {
                            musicStatusIcon.setBackgroundResource(R.drawable.thisdevice_sources_unsecured_bg);
                            musicStatusIcon.clearColorFilter();
                        } else {
                            musicStatusIcon.setBackgroundResource(R.drawable.thisdevice_sources_secured_bg);
                            musicStatusIcon.setColorFilter(sourceColorFilter);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setItemCount(final int itemId, final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(itemId) {
                    case 2048: {
                        // A count of zero or less hides the counter. A positive count, for example
                        // 3, is shown as the presenter's getUnsecureAdvice text for 3.
                        if (count > 0) {
                            galleryCounter.setText(presenter.getUnsecureAdvice(count));
                            galleryCounter.setVisibility(View.VISIBLE);
                        } else {
                            galleryCounter.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case 512: {
                        if (count > 0) {
                            musicCounter.setText(presenter.getUnsecureAdvice(count));
                            musicCounter.setVisibility(View.VISIBLE);
                        } else {
                            musicCounter.setVisibility(View.GONE);
                        }
                    }
                }


            }
        });
    }

    @Override
    public void setItemScanning(final int itemId, final boolean scanning) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch(itemId) {
                    case 2048: {
                        // Ending a scan shows the counter whatever its count; a later setItemCount
                        // with zero hides it again, so the order of the two calls decides what the
                        // user sees.
                        if (scanning) {
                            galleryScanProgress.setVisibility(View.VISIBLE);
                        } else {
                            galleryScanProgress.setVisibility(View.GONE);
                            galleryCounter.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 512: {
                        if (scanning) {
                            musicScanProgress.setVisibility(View.VISIBLE);
                        } else {
                            musicScanProgress.setVisibility(View.GONE);
                            musicCounter.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public Activity getScreenActivity() {
        // Returns this activity for the ThisDeviceView interface.
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SECURE_STUFF_SCREEN_ID;
    }
}
