/*
 * Shows a video item with a play button and either plays it locally or hands it to a cast device.
 * As a cast listener it tracks casting in castState (none, requested, casting) and redraws the
 * play or pause icon and the progress loader from the device state, posting every view change to
 * the activity's UI thread. Local playback may first pass a bandwidth check, then a transcoding
 * check that either starts the player or offers retry, download-and-play or cancel. When the view
 * is created it also schedules a transcoding job for uploaded items whose status calls for one.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import app.family.storage.FamilyPlugin;

import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.TranscodingRelation;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.work.transcoding.TriggerTranscodingWorker;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.CastSessionController;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.SourceHolderController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import analytics.monitor.AnalyticsExtras;
import app.analytics.AnalyticsHolder;

import java.util.Locale;

public class VideoSourceHolderFragment extends BaseItemFragment
        implements Cast.CastListener {

    private View videoIconContainer;

    private ImageView playButton;

    private View progressLoader;

    private Cast cast;

    private int STATE_NONE = 0;

    private int STATE_REQUESTED = 1;

    private int STATE_CASTING = 2;

    /**
     * Starts at STATE_NONE. onCreateView sets it to STATE_CASTING when the item can already be
     * cast, and playItem sets it to STATE_REQUESTED before pausing. It returns to STATE_NONE on
     * disconnect, on an error status, or when a Dropbox item can't be cast.
     */
    private int castState = 0;

    @Override
    protected boolean isCastSupported() {
        return true;
    }

    /**
     * Update the state of the play button.
     */
    private void updatePlayState() {
        // Does nothing until onCreateView has found the play button. The device type reported by
        // cast is compared with the values cast returns for mode, state, cause and result. A type
        // of -1 only refreshes the play icon, while an unmatched type also shows the button.
        if (playButton != null) {
            int deviceType = cast.getDeviceType();
            if (deviceType == -1) {
                updatePlayIconOnUi();
            } else if (deviceType == cast.getMode()) {
                showPauseIconOnUi();
                setPlayButtonVisible(true);
            } else if (deviceType == cast.getState()) {
                updatePlayIconOnUi();
                setPlayButtonVisible(true);
            } else if (deviceType == cast.getCause()) {
                updatePlayIconOnUi();
                setPlayButtonVisible(true);
                // In the cause case, a status of -1 leaves castState alone, while a status equal
                // to cast's error value resets it to STATE_NONE so the next tap casts the item
                // anew.
                int status = cast.getStatus();
                if(status == -1) {
                    return;
                }
                if(status == cast.getError()) {
                    castState = STATE_NONE;
                }
            } else if (deviceType == cast.getResult()) {
                // Hiding the button also shows the progress loader through setPlayButtonVisible.
                setPlayButtonVisible(false);
            } else {
                updatePlayIconOnUi();
                setPlayButtonVisible(true);
            }
        }
    }

    /**
     * Util method to show/hide the play button according to the parameter
     */
    private void setPlayButtonVisible(boolean shouldShow) {
        //This is needed because the UI updates must happen on the main thread
        runOnUiThread(() -> setPlayButtonVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE));
        // The loader is the inverse of the button: passing false makes the button INVISIBLE,
        // keeping its space, and shows the loader.
        setProgressVisibleOnUi(!shouldShow);
    }

    /**
     * Runs after onCreateView, so playButton, cast and progressLoader are already set when the
     * state is drawn and the click handler attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updatePlayState();
        if (playButton != null) {
            playButton.setOnClickListener(v -> onPlayClicked(v));
        }
        // Checked on every view creation, so reopening the item can schedule the transcoding job
        // again.
        checkTranscodingStatus();
    }

    private void setPlayButtonVisibility(int playButtonVisibility) {
        playButton.setVisibility(playButtonVisibility);
    }

    private void onPlayClicked(View view) {
        Log.trace(TAG_LOG, "Click Play!");
        playItem();
    }

    /**
     * Inflates the video icon stub and registers with the cast service. Because onDestroyView
     * removes the listener, each new view registers again here.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View ret = super.onCreateView(inflater, container, savedInstanceState);

        ViewStub videoIconStub =
                (ViewStub) ret.findViewById(R.id.stub_videoicon);
        videoIconContainer = videoIconStub.inflate();
        videoIconContainer.setVisibility(View.VISIBLE);

        cast = ServiceLocator.getCast();
        cast.addListener(this);

        playButton = (ImageView) videoIconContainer.findViewById(R.id.openitem_btnplay);

        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
            RefreshablePlugin plugin = getRefreshablePlugin();
            // Family items are never cast. For other items, if cast can already handle this item
            // id, the icon starts as pause and castState as casting.
            if (!(plugin instanceof FamilyPlugin)
                    && cast.canCastItemById(getArguments().getLong("item_id"), plugin)) {
                showPauseIconOnUi();
                castState = STATE_CASTING;
            }
        }
        progressLoader = videoIconContainer.findViewById(R.id.openitem_progress_loader);

        // The loader starts hidden; setPlayButtonVisible shows it later.
        if (progressLoader != null) {
            progressLoader.setVisibility(View.GONE);
        }
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        if (!isFamilyItem()) {
            menuInflater.inflate(
                    R.menu.menu_singleitem_not_family_video, menu
            );
        }
    }

    @Override
    public void onDestroy() {
        cast.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cast.removeListener(this);
    }

    /**
     * Show/hide the video icon
     * @param visible whether should be visible or not
     */
    @Override
    protected void setVideoIconVisible(boolean visible) {
        if (visible) {
            videoIconContainer.setVisibility(View.VISIBLE);
        } else {
            videoIconContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the item's metadata to the cast device through the plugin; a null location does
     * nothing.
     */
    public void castItem(boolean tryTranscode, RefreshablePlugin plugin,
            ItemLocation itemLocation) {
        if(itemLocation != null) {
            cast.uploadItem(plugin, itemLocation.getMetadata());
        }
    }

    @Override
    protected void checkBandwidthThenPlay(ItemPlayer player, ItemLocation itemLocation) {
        ScreenView mainActivity = (ScreenView) getActivity();

        // When playback is restricted, it starts only from the bandwidth callback, once the check
        // completes.
        if (shouldBlockPlayback()) {
            // Facebook items report Long.MAX_VALUE here (see getFileSize). The callback keeps the
            // player and location so BandwidthCastThread can resume with checkTranscodingAndPlay
            // on its own thread.
            long fileSize = getFileSize(itemLocation.getMetadata());
            BandwidthCastCallback callback = new BandwidthCastCallback(this, player, itemLocation, fileSize);
            AppInitializer.getInstanceCompat(getActivity()).getController().getBandwidthSaver()
                    .requestTransfer(mainActivity, callback, false, false, false);
        } else {
            checkTranscodingAndPlay(player, itemLocation);
        }
    }
    /**
     * On connect, a castable item's button follows the device state; otherwise only the play icon
     * is refreshed.
     */
    @Override
    public void onConnect() {
        RefreshablePlugin plugin = getRefreshablePlugin();
        if (cast.canCastItemById(getArguments().getLong("item_id"), plugin)) {
            updatePlayState();
        } else {
            updatePlayIconOnUi();
        }
    }

    @Override
    public void onDisconnect() {
        RefreshablePlugin plugin = getRefreshablePlugin();
        if (cast.canCastItemById(getArguments().getLong("item_id"), plugin)) {
            updatePlayIconOnUi();
            setPlayButtonVisible(true);
        }
        // Reset on every disconnect, whether or not this item was castable.
        castState = STATE_NONE;
    }

    @Override
    public void onConnectionChanged(boolean ready) {
        // A ready connection moves none or requested to casting; a connection that is not ready
        // leaves castState unchanged.
        int state = castState;
        if ((state == STATE_NONE || state == STATE_REQUESTED) && ready) {
            castState = STATE_CASTING;
        }
    }

    @Override
    public void onReady() {
        RefreshablePlugin plugin = getRefreshablePlugin();
        if (cast.canCastItemById(getArguments().getLong("item_id"), plugin)) {
            updatePlayState();
        }
    }

    /**
     * With a connected cast device and a non-family item, a tap acts on cast state. A castable
     * item in the casting state moves to requested and pauses; one in the requested state
     * disconnects and returns to casting. Otherwise the item is cast anew, unless it comes from
     * Dropbox, which resets castState and shows an error toast. Every cast path returns true.
     * Without a cast device the base class plays the item, and on failure a transcoding status of
     * "P" leads to the transcoding dialog; any other status leads to the unplayable toast.
     */
    @Override
    public boolean playItem() {
        RefreshablePlugin sourceRecord = getRefreshablePlugin();
        if (cast.isConnected() && !(sourceRecord instanceof FamilyPlugin)) {
            boolean canCast =
                    cast.canCastItemById(getArguments().getLong("item_id"), sourceRecord);
            if (canCast && castState != STATE_NONE && castState != STATE_REQUESTED) {
                if (canCast) {
                    castState = STATE_REQUESTED;
                    cast.pause();
                }
            } else {
                if (canCast && castState != STATE_NONE) {
                    if (cast.canCastItemById(getArguments().getLong("item_id"),
                            sourceRecord)) {
                        cast.disconnect();
                        castState = STATE_CASTING;
                    }
                } else {
                    ScreenNavigator displayManager =
                            AndroidDisplayManager.getDisplayManager(getActivity());
                    MessageLookup messageLookup =
                            AndroidLocalization.create(getActivity());
                    ScreenView currentScreen = (ScreenView) getActivity();

                    ItemLocation itemLocation = new ItemLocation(getArguments().getLong("item_id"),
                            sourceRecord);

                    boolean isDropboxItem = MediaMetadataUtils
                            .isDropboxItem(itemLocation.getMetadata());
                    if (isDropboxItem) {
                        castState = STATE_NONE;
                        String  chromeCastDropboxMessageError = messageLookup.getPairMessage(
                                "chromecast_cannot_cast",
                                sourceRecord.getName());
                        displayManager.showToast(currentScreen,
                                chromeCastDropboxMessageError);
                    } else {
                        String castUI = messageLookup.getStringByName("cast_video_please_wait");
                        displayManager.showToast(currentScreen, castUI);
                        castItem(false, sourceRecord, itemLocation);
                    }
                }
            }
        } else {
            // Play analytics are sent whether or not local playback succeeded; only this path
            // returns the base class result.
            boolean result = super.playItem();
            if(!result) {
                StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(),
                        getRefreshablePlugin().getMetadataTable());
                if(item != null) {
                    String guid = item.getString(item.getField("guid"));
                    if (StringUtils.isNotEmpty(guid)) {
                        TranscodingRelation tr = new TranscodingRelation();
                        String status = tr.getStatus(guid);

                        if (status != null && status.equals("P")) {
                            showTranscodingDialog();
                        } else {
                            Log.info(TAG_LOG,
                                    "This item cannot be played: hide the play control"
                            );
                            showUnplayableMessage();
                        }

                    }
                }
            }
            sendPlayAnalytics();
            return result;
        }
        return true;
    }

    private void showUnplayableMessage() {
        ScreenNavigator displayManager =
                AndroidDisplayManager.getDisplayManager(getActivity());
        MessageLookup messageLookup =
                AndroidLocalization.create(getActivity());

        displayManager.showToast((ScreenView) getActivity(),
                messageLookup.getPairMessage("open_item_unplayable", getRefreshablePlugin().getName()));
    }

    /**
     * Only items uploaded with a guid are checked, and a null or empty status does nothing. Status
     * "R", upper-cased with Locale.ROOT so locale rules cannot change the letter, schedules a
     * transcoding worker for this item and plugin. Any failure, including the Long cast of the
     * item id, is logged and swallowed so view creation continues.
     */
    private void checkTranscodingStatus() {
        Log.debug(TAG_LOG, VideoSourceHolderFragment::requestTranscodingMessage);
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(),
                getRefreshablePlugin().getMetadataTable());

        if (item == null || !MediaMetadataUtils.isUploadedWithGuid(item)) {
            return;
        }

        try {
            TranscodingRelation transcodingRelation = new TranscodingRelation();
            String status = transcodingRelation.getStatus(item.getStringValue(item.getField("guid")));
            if(status == null || status.isEmpty()) {
                return;
            }
            Log.debug(TAG_LOG, () -> transcodingStatusMessage(item, status));
            if(status.toUpperCase(Locale.ROOT).equals("R")) {
                TriggerTranscodingWorker.schedule(getContext(), (Long) item.getId(), getRefreshablePlugin().getId());
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, VideoSourceHolderFragment::transcodingFailedMessage, e);
        }
    }

    private static String requestTranscodingMessage() { return "request transcoding"; }

    private static String transcodingFailedMessage() { return "Failed to trigger transcoding"; }

    /**
     * Used when local play fails while the item is transcoding: a toast first, then a two-button
     * dialog. Its confirm action plays the current item, and its cancel action only logs.
     */
    private void showTranscodingDialog() {
        MessageLookup messageLookup =
                AndroidLocalization.create(getActivity());
        ScreenNavigator displayManager =
                AndroidDisplayManager.getDisplayManager(getActivity());

        final ScreenView currentScreen = (ScreenView) getActivity();

        displayManager.showToast(
                currentScreen,
                messageLookup.getStringByName("open_video_play_getting_xcoded")
        );


        String text =
                messageLookup.getStringByName("open_video_play_xcoding");

        String afterDownloadText = messageLookup.getStringByName("open_video_play_after_download");
        String cancelText = messageLookup.getStringByName("open_video_play_cancel");

        ServiceLocator.getDialogManager().showTwoButtonDialog(currentScreen, "",
                text,
                afterDownloadText,
                this::onDownloadAndPlayLater,
                cancelText, VideoSourceHolderFragment::logCancelledTranscode
        );
    }

    private static String downloadAndPlayLaterMessage() { return "DOWNLOAD & PLAY selected"; }

    private void onDownloadAndPlayLater() {
        Log.debug(TAG_LOG, VideoSourceHolderFragment::downloadAndPlayLaterMessage);
        playCurrentItem();
    }

    private static String cancelledLaterMessage() { return "Cancelled"; }

    private static void logCancelledTranscode() {
        Log.debug(TAG_LOG, VideoSourceHolderFragment::cancelledLaterMessage);
    }

    /**
     * Both icon helpers post to the UI thread, so cast callbacks and background threads can call
     * them.
     */
    private void showPauseIconOnUi() {
        runOnUiThread(this::showPauseIcon);
    }

    private void showPauseIcon() {
        playButton.setBackgroundResource(R.drawable.openitem_btnpause);
    }

    private void updatePlayIconOnUi() {
        runOnUiThread(this::updatePlayIcon);
    }

    /**
     * Movies get the video play icon; any other item, a missing record, or an error while reading
     * metadata gets the generic icon.
     */
    private void updatePlayIcon() {
        try {
            StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(),
                    getRefreshablePlugin().getMetadataTable());
            boolean isVideoFile = item != null && MediaMetadataUtils.isMovie(item);

            if (isVideoFile) {
                playButton.setBackgroundResource(R.drawable.ic_playvideo);
            } else {
                playButton.setBackgroundResource(R.drawable.ic_play_old);
            }
        } catch (Exception e) {
            playButton.setBackgroundResource(R.drawable.ic_play_old);
        }
    }

    /**
     * Tags the event as a video play and records the item's normalised origin as the cloud source.
     */
    private void sendPlayAnalytics() {
        ItemLocation itemLocation = new ItemLocation(getArguments().getLong("item_id"), getRefreshablePlugin());
        String guid = MediaMetadataUtils.getOrigin(itemLocation.getMetadata());
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putString(ExtraKey.ITEM, "video");
        extras.putString(ExtraKey.CLOUD, app.analytics3.AnalyticsExtras.Companion.normalizeSource(guid));
        AnalyticsHolder.monitor.trackEvent(Event.PLAY, extras);
    }

    /**
     * Package-private and final so BandwidthCastThread can call it after a bandwidth check, which
     * means it can run off the main thread. URLs are refreshed first so the transcoded-only test
     * works on current locations. When only transcoded locations exist, a dialog offers retry
     * (which re-runs this method with the same arguments), download-and-play, or cancel; otherwise
     * playback starts at once.
     */
    final void checkTranscodingAndPlay(ItemPlayer itemPlayer, ItemLocation itemLocation) {
        MessageLookup messageLookup =
                AndroidLocalization.create(getActivity());
        ScreenNavigator displayManager =
                AndroidDisplayManager.getDisplayManager(getActivity());

        final ScreenView currentScreen = (ScreenView) getActivity();


        displayManager.showToast(
                currentScreen,
                messageLookup.getStringByName("open_video_play_getting_xcoded")
        );

        itemLocation.refreshUrls();

        if (itemLocation.getLocations().isTranscodedOnly()) {
            String text =
                    messageLookup.getStringByName("open_video_play_xcoding");

            String retry = messageLookup.getStringByName("open_video_play_retry");
            String afterDownloadText = messageLookup.getStringByName("open_video_play_after_download");
            String cancelText = messageLookup.getStringByName("open_video_play_cancel");
            ServiceLocator.getDialogManager().showDialogWithActions(currentScreen,"",
                    text,
                    retry,
                    () -> retryCast(itemPlayer, itemLocation),
                    afterDownloadText,
                    this::onDownloadAndPlay,
                    cancelText,
                    VideoSourceHolderFragment::logDialogCancelled,
                    VideoSourceHolderFragment::emptyAction
            );
            return;
        }

        startPlayback(itemPlayer, itemLocation);
    }

    private static String downloadAndPlaySelectedMessage() { return "DOWNLOAD & PLAY selected"; }

    private void onDownloadAndPlay() {
        Log.debug(TAG_LOG, VideoSourceHolderFragment::downloadAndPlaySelectedMessage);
        playCurrentItem();
    }

    private static String cancelledMessage() { return "Cancelled"; }

    private static void logDialogCancelled() {
        Log.debug(TAG_LOG, VideoSourceHolderFragment::cancelledMessage);
    }

    private static void emptyAction() {}

    private void retryCast(ItemPlayer itemPlayer, ItemLocation itemLocation) {
        Log.debug(TAG_LOG, VideoSourceHolderFragment::retrySelectedMessage);
        checkTranscodingAndPlay(itemPlayer, itemLocation);
    }

    private static String retrySelectedMessage() { return "RETRY selected"; }

    /**
     * The playback is set to its first entry and installed on the player before load runs. load
     * runs on a new thread so the caller is not blocked, and it reads getActivity from that
     * thread.
     */
    protected void startPlayback(ItemPlayer itemPlayer, ItemLocation itemLocation) {
        Playback playback = new ItemLocationArrayPlayback(itemLocation);
        Playback.ScriptPosition position = playback.new ScriptPosition(0);
        playback.setPosition(position);

        itemPlayer.changePlayback(playback);

        // Load the item on a background thread
        new Thread() {
            @Override
            public void run() {
                itemPlayer.load((ScreenView) getActivity());
            }
        }.start();
    }

    private static String transcodingStatusMessage(StorageRecord item, String status) {
        return "Transcoding status for item id(" + item.getId() +
                ") is: " + status;
    }

    /**
     * Facebook items report Long.MAX_VALUE, the largest possible size, to the bandwidth check;
     * other items use their stored size field.
     */
    private long getFileSize(StorageRecord record) {
        if (MediaMetadataUtils.isFacebookItem(record)) {
            return Long.MAX_VALUE;
        } else {
            return record.getLong(record.getField("size"));
        }
    }

    /**
     * When the fragment is detached, getActivity is null and the runnable is dropped with only a
     * trace log, so UI updates after detachment are lost rather than failing.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if(activity==null) {
            Log.trace(TAG_LOG, "unable to find activity, not running runnable");
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    private static final String TAG_LOG = "VideoSourceHolderFragment";

    private void setProgressVisibleOnUi(boolean visible) {
        // This is needed because UI updates must happen on the main thread
        runOnUiThread(() -> setProgressVisible(visible));
    }

    /**
     * Touches the view directly, so it must run on the UI thread; setProgressVisibleOnUi posts it
     * there. GONE removes the loader from layout, unlike the button's INVISIBLE.
     */
    protected void setProgressVisible(boolean visible) {
        progressLoader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Created on first use and cached in itemController, bound to this fragment, its plugin and
     * its item id.
     */
    @Override
    public SourceHolderController getItemController() {
        if (itemController == null) {
            itemController = new CastSessionController(this.getActivity(), this, getRefreshablePlugin(), getItemId2());
        }
        return itemController;
    }
}
