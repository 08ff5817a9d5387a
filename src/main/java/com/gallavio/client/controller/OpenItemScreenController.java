/*
 * Drives the screen that shows one opened media item, keeping the item player, the item's storage
 * record (currentItem) and the screen in step. The constructor subscribes the controller on the
 * shared event bus, and onMessage turns metadata, download, upload, connectivity and player-status
 * messages into record reloads, control-layout updates or item removal. setSource supplies the
 * player and table, and initialize builds the label, save and info-bar handlers from the source
 * that is set at that moment, so setSource is expected to run first. Attaching a screen through
 * setScreen leads to loadUI. loadUI refreshes the record, picks a play-control mode from the
 * player status, pastes the position into the pager and restarts the six-second auto-hide timer.
 */
package com.gallavio.client.controller;

import android.content.Context;

import analytics.monitor.AnalyticsExtras;


import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.ExportsInfoCodec;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.EventBus;

import app.family.storage.FamilyPlugin;

import app.media.plugin.MediaTypePluginRegistry;

import messages.MessageLookup;

import app.mediametadata.MediaMetadataUtils;

import app.screen.ScreenNavigator;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import app.sync.refresh.RefreshablePlugin;

import app.share.AlbumDialog;

import app.analytics.AnalyticsHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Abstract base: subclasses decide whether auto-play is on, how a script position reaches the
 * pager, and what happens once an item record has been loaded.
 */
public abstract class OpenItemScreenController implements BusListener, OpenItemScreen.Callback, ItemResultListener {

    /**
     * Null while no screen is attached; most screen-touching methods check for null first because
     * bus messages and timer threads can arrive after setScreen(null).
     */
    protected OpenItemScreen screen;

    /**
     * Taken from the source in setSource; getItemId, getPlaybackItem and several others
     * dereference it without a check, so a non-null source must be set before they run.
     */
    protected ItemPlayer player;

    protected ScreenNavigator dialogs;
    protected Controller controller;
    protected MessageLookup strings;
    protected Customization customization;

    /**
     * Replaced on every scheduleAutoHide call and cancelled in onDestroyScreen, so at most one
     * pending hide task exists per controller.
     */
    private Timer hideTimer;
    /**
     * Set when moving on while the player is in status 1; the next stop status is then ignored.
     */
    private boolean stickyPrepare = false;

    /**
     * Compared by identity (==) against the source of incoming bus messages to decide whether a
     * message concerns this screen.
     */
    protected RefreshablePlugin source;
    private Table table;

    /**
     * Supplies the label for isShared, getLabel and removeFromLabel, which dereference it
     * directly.
     */
    private ListRequestBuilder labelSource;
    /**
     * Set from the record by refreshItemMetadata and set to null when loadItem finds nothing or
     * fails; isItemSupported reads its extension.
     */
    protected String itemName;

    /**
     * Set once the player has reported status 2
     */
    private boolean playerReady = false;

    /**
     * The SaveItemsHandler that saveItems uses for both save-to-device and download; created in
     * initialize.
     */
    private SaveItemsHandler deleter;

    private AddToLabelHandler labelSharer;
    private RemoveFromLabelHandler labelRemover;
    /**
     * Created lazily by addPendingAction and dropped when the screen is cleared, so queued actions
     * do not outlive their screen.
     */
    private Vector<Runnable> pendingActions;
    /**
     * Stays -1 until the player reports status -2, 1 or 2 with a known item id; playCurrentItem
     * treats -1 as "no item has been handled yet" when choosing the error dialog over a toast.
     */
    private long lastItemId = -1;

    /**
     * The meta information about the current item
     */
    protected StorageRecord currentItem;

    /**
     * Created lazily by getPlayerControls, so setting it to null in setScreen(null) lets a later
     * screen get a fresh instance.
     */
    private InfoBarController playerControls;

    /**
     * All six message classes are delivered to onMessage on this instance; isPersistent returns
     * true for this listener.
     */
    public OpenItemScreenController() {
        EventBus.getInstance().registerListener(MetadataBusMessage.class, this);
        EventBus.getInstance().registerListener(MetadataMultipleOperationsBusMessage.class, this);
        EventBus.getInstance().registerListener(DownloadTaskMessage.class, this);
        EventBus.getInstance().registerListener(UploadTaskMessage.class, this);
        EventBus.getInstance().registerListener(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        EventBus.getInstance().registerListener(ConnectivityChangeMessage.class, this);
    }

    /**
     * @return The current playback of the player, or null if there is no player
     */
    private Playback getCurrentPlayback() {
        return player != null ? player.getPlayback() : null;
    }

    public Playback getPlayback() {
        return getCurrentPlayback();
    }

    /**
     * Local id of the item the player stands on.
     */
    public Long getItemId() {
        // Needs a player; the id comes from the playback state, not from currentItem.
        return player.getPlaybackState().getItemId();
    }

    private boolean hasItemChanged(StorageRecord old, StorageRecord newMetadata) {
        return !MediaMetadataUtils.isSameItem(old, newMetadata);
    }

    // Passing to the next item stops at the first position unless the player has been ready before
    private boolean shouldPlayNext() {

        boolean b = true;

        // Returns false only when the player has never reached status 2 and the next position
        // reports isFirst, i.e. advancing would wrap to the start. Example: on the last of three
        // items with playerReady still false, next() is the first item, so playback stops instead
        // of looping.
        if (!playerReady && getPlaybackEntry().next().isFirst())
            b = false;

        if (Log.isLoggable(2)) {
            Log.debug("OpenItemScreenController", "Should we keep passing to next music? " + b);
        }

        return b;
    }

    /**
     * If the player has no playback, is not playing, or plays an item other than the one of the
     * new playback, then the player is updated with the new playback.
     */
    public void setPlayback(RecordCursor cursor) {

        // The item id is resolved from the new playback before comparing it with what the player
        // holds.
        Playback playback = ServiceLocator.createPlayback(cursor, source);

        Long playbackItem = playback.resolveItem().getItemId();

        // Replaces the playback unless the player is already in status 2 on the same item id.
        // Example: player playing item 7, cursor resolves to 7 gives no change; player prepared
        // (status 1) on item 7 gets replaced; playing 7 with cursor resolving to 9 gets replaced.
        // A null player skips everything.
        if (player != null && (player.getPlayback() == null
                || player.getPlaybackState().getItemId() == null
                || player.getStatus() != 2
                || player.getStatus() == 2
                && !player.getPlaybackState().getItemId().equals(playbackItem))) {

            player.changePlayback(playback);

            // The change message is an inner instance of the player's class, and it is broadcast
            // only when the playback really changed.
            ItemPlayer.ItemPlayerPlaybackChanged msg = player.new ItemPlayerPlaybackChanged(playback);
            EventBus.getInstance().sendMessage(msg);
        }
    }

    /**
     * Called when preparing the current item failed: informs the user or offers a download.
     */
    private void playCurrentItem() {

        // The player is prepared again before any decision about how to report the failure.
        player.prepare();

        FeatureFlags flags = ServiceLocator.getFeatureFlags();
        // Only a trackCodec value of "alac" marks the item as unsupported here; any other value,
        // including an empty one, counts as supported.
        boolean supported = !"alac".equals(currentItem.getValueAsString(currentItem.getFieldIndex("trackCodec")));
        // Local items cannot be downloaded: an unsupported item met before any item was handled
        // gets an error dialog; otherwise a toast, status 0 and stopPlayback, which may advance to
        // the next item.
        if (MediaMetadataUtils.isLocalItem(currentItem)) {

            if (lastItemId == -1 && !supported) {
                DialogController dialogController = new DialogController(dialogs, controller);
                dialogController.showErrorDialog(screen, strings.getString("open_item_music_compatible_player"));

            } else if (player != null) {
                dialogs.showToast(screen, strings.getString("open_item_music_cannot_play"));
                player.setStatus(0);
                stopPlayback();
            } else {
                Log.error("OpenItemScreenController", "Severe player failure, closing the screen");
                screen.close();
            }

        } else {
            // Remote items: when downloads are allowed and the item is either an unsupported first
            // item or rejected by the item filter, a download is offered unless the item is in a
            // label; other failures get the toast-and-stop treatment.
            if (flags.isDownloadAllowed()) {
                ItemLocation itemLocation = new ItemLocation((Long) currentItem.getKey(), source);

                boolean allowed = ServiceLocator.getItemFilter().accepts(itemLocation);
                if ((lastItemId == -1 && !supported) || !allowed) {
                    player.prepare();
                    // ask for download
                    if (!isCurrentItemInLabel()) {
                        showDownloadPlayerDialog();
                    }
                } else if (player != null) {
                    dialogs.showToast(screen, strings.getString("open_item_music_cannot_play"));
                    player.setStatus(0);
                    stopPlayback();
                } else {
                    Log.error("OpenItemScreenController", "Severe player failure, closing the screen");
                    screen.close();
                }

            } else {
                // With downloads not allowed, the record is reloaded from its table after the
                // toast instead of stopping.
                dialogs.showToast(screen, strings.getString("open_item_music_cannot_play"));
                loadItem();
            }
        }
    }

    private void showDownloadPlayerDialog() {
        // Only the first button carries an action (downloadCurrentItem); the cancel button passes
        // no action.
        dialogs.showThreeButtonDialog(screen, strings.getString("open_item_music_download_player"),
                () -> downloadCurrentItem(), strings.getString("dialog_download"), null,
                strings.getString("dialog_cancel"), -1L);
    }

    private boolean isItemInLabel(Long itemID) {
        // An item counts as in a label when the lookup by item id and source id returns anything
        // non-null.
        return Controller.getInstance().getEventBus().find(itemID, source.getId()) != null;
    }

    /**
     * Does nothing when stopFirst is false; confirmAndDelete passes whether the script held
     * exactly one item, so the screen closes only when nothing would remain to show.
     */
    private void stopAndClose(boolean stopFirst) {
        if (stopFirst) {
            if (player != null) player.prepare();
            if (screen != null) screen.close();
        }
    }

    private void disableSave() {
        if (screen != null) {
            screen.setSaveEnabled(false);
        }
    }

    /**
     * Completion callback of saveItems; with reset it resets the playback location so its metadata
     * is re-read, then refreshes the screen on a background thread.
     */
    private void onItemsSaved(boolean reset) {
        if (reset) {
            getPlaybackItem().reset();
            refreshNow();
        }
    }

    private void downloadCurrentItem() {
        saveItems(true, false);
    }

    /**
     * Shared by the delete, save and share tracking calls: the item's media type label plus its
     * origin normalized for analytics.
     */
    private AnalyticsExtras createAnalyticsParams() {
        AnalyticsExtras par = new AnalyticsExtras();
        par.putString(ExtraKey.ITEM,
                      MediaMetadataUtils.getMediaTypeLabel(getCurrentItem()));
        par.putString(ExtraKey.CLOUD,
                      app.analytics3.AnalyticsExtras.Companion.normalizeSource(MediaMetadataUtils.getOrigin(getCurrentItem())));
        return par;
    }

    /**
     * Reloads the metadata of the playback position and updates the item name.
     */
    private void refreshItemMetadata() {

        // Resetting the location makes getMetadata read the record again; a null result keeps the
        // previous currentItem, which must already be non-null (loadUI checks this).
        ItemLocation loc = player.getPlaybackState();
        loc.reset();

        StorageRecord refresh = loc.getMetadata();

        if (refresh != null) {
            currentItem = refresh;
        }

        int mtimeCol = currentItem.getFieldIndex("modification_date");
        int nameCol = currentItem.getFieldIndex("name");
        int sizeCol = currentItem.getFieldIndex("size");

        currentItem.getLong(mtimeCol);

        String name = currentItem.getString(nameCol);

        // itemName is updated here on every loadUI, so isItemSupported, which loadUI calls next,
        // sees the current name.
        itemName = name;

        currentItem.getLong(sizeCol);
    }

    private TimerTask createHideTask() {
        // Returns null when the current item's media-type plugin disables auto-hide;
        // scheduleAutoHide then schedules nothing. The task runs refreshNow, which selects the
        // screen and hides its info bar.
        return shouldAutoHide() ? new TimerTask() {

            @Override
            public void run() {
                refreshNow();
            }
        } : null;
    }

    public FeatureFlags getFeatureFlags() {
        return ServiceLocator.getFeatureFlags();
    }

    public OpenItemScreen getScreen() {
        return screen;
    }

    public void setDialogs(ScreenNavigator dialogs) {
        this.dialogs = dialogs;
    }

    /**
     * Determines the mode of the play control shown for the given player status
     *
     * @return a play control mode identifier
     */
    public int getPlaybackControlMode(int status) {
        int mode;
        // Status 1 maps to mode 5 and status 2 to mode 4; any other status gives 2 for an
        // unsupported item, 6 when a local copy exists and the position time is positive, else 1.
        // Example: status -2, supported item with a local copy at time 1500 gives mode 6.
        switch (status) {
            case 1:
                mode = 5;
                break;
            case 2:
                mode = 4;
                break;
            default:
                if (!isItemSupported()) {
                    mode = 2;
                } else if (canShowCover() && hasNextItem()) {
                    mode = 6;
                } else {
                    mode = 1;
                }
                break;
        }
        return mode;
    }

    protected void setPlayerControls(InfoBarController pc) {
        this.playerControls = pc;
    }

    public void setStrings(MessageLookup strings) {
        this.strings = strings;
    }

    /**
     * Set the list of entries used to perform label related operations.
     * @param labelSource
     */
    public void setLabelSource(ListRequestBuilder labelSource) {
        this.labelSource = labelSource;
    }

    public SaveItemsHandler getDeleter() {
        return deleter;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    protected Long getItemSize(StorageRecord item) {
        // Returns -1 when the size column is null, so callers get a number in every case.
        if (item.isNull(item.getFieldIndex("size"))) {
            return -1L;
        } else {
            return item.getLong(item.getFieldIndex("size"));
        }
    }

    public void setScreen(OpenItemScreen s) {

        this.screen = s;
        // Passing null drops the info bar controls and pending actions along with the screen.
        if (s == null) {

            // clear references to views
            setPlayerControls(null);
            pendingActions = null;

        } else {

            // The info bar is wired to the new screen before the player binds to it and before
            // loadUI, and getPlayerControls recreates the controls if an earlier setScreen(null)
            // cleared them.
            getPlayerControls().setListener(s);

            onCreateScreen();

            // The loading indicator starts on exactly when the subclass enables auto-play.
            s.setLoading(isAutoPlayEnabled());
            loadUI();
        }
    }

    /**
     * The boolean is ignored; behaviour equals setPlayback(cursor).
     */
    public void setPlayback(RecordCursor cursor, boolean unused) {
        setPlayback(cursor);
    }

    public void refreshNow() {
        refreshAfter(0);
    }

    public void setSource(RefreshablePlugin source) {
        this.source = source;

        // A null source leaves the previous player and table in place.
        if (source != null) {
            this.player = source.getItemPlayer();
            setTable(source.getActiveTable());
        }
    }

    /**
     * Refreshes the screen after the given delay in milliseconds.
     * @param delay
     */
    public void refreshAfter(final int delay) {
        // Each call starts its own thread, so overlapping refreshes can run at once; all
        // exceptions, including interruption, are swallowed.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    // The screen is read once into a local so the null check and both calls use
                    // the same reference even if setScreen(null) runs meanwhile.
                    OpenItemScreen current = screen;
                    if (current != null) {
                        current.onSelect();
                        current.hideInfoBar();
                    }
                } catch (Exception e) {}
            }
        }.start();
    }

    protected void clearUnplayableMessage() {
        if (screen != null) {
            screen.setTitle(null);
        }
    }

    public void showActionBar() {
        Log.trace("OpenItemScreenController", "showActionBar");
        if (screen != null) {
            // The default state is shown at once, while the auto-hide countdown restarts one
            // second later on a separate thread.
            screen.showDefaultState();
            // wait before restarting the countdown so that a pending persistent change is caught
            new Thread() {
                @Override
                public void run() {
                    try {
                        Log.trace("OpenItemScreenController", "waiting one second to catch force persistent change before restart the countdown");
                        Thread.sleep(1000L);
                        // restart the timer
                        scheduleAutoHide();
                    } catch (Exception e) {}
                }
            }.start();
        } else {
            Log.info("OpenItemScreenController", "No open-item screen, cannot show action bar");
        }
    }

    protected void showUnplayableMessage() {
        // The source name is filled into the "open_item_unplayable" text; the title is only set
        // when a screen exists.
        String message = strings.getPairMessage("open_item_unplayable", source.getName());
        if (screen != null) {
            screen.setTitle(message);
        }
    }

    /**
     * Synchronized on this controller, like loadUI, stopPlayback, moveTo, togglePlayback and
     * scheduleAutoHide, so bus messages never interleave with those; the recursive call for
     * batched messages re-enters the same lock.
     */
    @Override
    public synchronized void onMessage(BusMessage message) {
        if (Log.isLoggable(3)) {
            Log.trace("OpenItemScreenController", "receiveMessage " + message.toString());
        }
        if (message instanceof ConnectivityChangeMessage) {

            FeatureFlags flags = ServiceLocator.getFeatureFlags();

            // The layout is refreshed on connectivity changes only when downloads or uploads are
            // allowed.
            if (flags.isDownloadAllowed() || flags.isUploadAllowed()) {
                updateLayoutForItem();
            }

        } else if (message instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage mmoms = (MetadataMultipleOperationsBusMessage) message;
            for (MetadataBusMessage mbm : mmoms.getMessages()) {
                onMessage(mbm);
            }
        } else if (message instanceof MetadataBusMessage) {
            // Metadata changes are ignored while no screen is attached.
            if (screen == null) {
                return;
            }

            MetadataBusMessage msg = (MetadataBusMessage) message;
            if (Log.isLoggable(2)) {
                String sourceName = null;
                if (source != null && msg.getSource() == source) {
                    sourceName = source.getDisplayName();
                } else if (msg.getSource() instanceof FamilyPlugin) {
                    sourceName = ((FamilyPlugin) msg.getSource()).getDisplayName();
                }
                Log.debug("OpenItemScreenController", "Detected metadata message about source " + sourceName);
            }
            // Family-plugin messages matter only for removals (operation type 2); for this
            // controller's own source, types 0 and 2 are only logged, and type 1 updates are
            // handled below.
            if (msg.getSource() instanceof FamilyPlugin) {
                if (msg.getOperationType() == 2) {
                    onItemRemoved(msg.getKey());
                }
            } else if (msg.getSource() == source) {
                if (msg.getOperationType() == 0
                        || msg.getOperationType() == 2) {
                    if (Log.isLoggable(3)) {
                        Log.trace("OpenItemScreenController", "Metadata table modification detected, updating UI counters");
                    }
                    msg.getOperationType();
                } else if (msg.getOperationType() == 1) {
                    StorageRecord t = msg.getRecord();
                    // A record flagged as deleted is handled as a removal and ends processing.
                    if (TupleUtils.isDeleted(t)) {
                        onItemRemoved(t.getKey());
                        return;

                    } else if (getPlaybackItem().getItemId() != null && getPlaybackItem().getItemId().equals(t.getKey())) {
                        // The record of the current item changed: check the exported info
                        int index = getTable().getColumnIndex("exported");
                        String value = t.getValueAsString(index);
                        if (StringUtils.isNotEmpty(value)) {
                            if (Log.isLoggable(2)) {
                                Log.debug("OpenItemScreenController", "The exports info for current item was updated to " + value.replace('\u001f', '#'));
                            }
                            reloadItemMetadata();

                            onItemLoaded(currentItem);
                        }
                    }
                }
            }
        } else if (message instanceof DownloadTaskMessage) {
            DownloadTaskMessage downloadMessage = (DownloadTaskMessage) message;
            // Download messages for other items are ignored; task types 0 and 2 only refresh the
            // layout, type 3 reports completion.
            if (isForCurrentItem(downloadMessage)) {
                if (downloadMessage.getTaskType() == 0
                        || downloadMessage.getTaskType() == 2) {
                    if (Log.isLoggable(1)) {
                        Log.info("OpenItemScreenController", "Item download begins for " + downloadMessage.getFullName());
                    }

                    updateLayoutForItem();
                } else if (downloadMessage.getTaskType() == 3) {
                    // A failed or cancelled download shows the item as remote again and redraws
                    // the play control with status -2, which falls into the default branch of
                    // getPlaybackControlMode.
                    if (downloadMessage.isFailed() || downloadMessage.isCancelled()) {
                        if (Log.isLoggable(1)) {
                            Log.info("OpenItemScreenController", "Item download failed for " + downloadMessage.getFullName());
                        }
                        getPlayerControls().showRemoteItem();

                        // Retrieve metadata again since the state of the item may have changed
                        // as the result of this download task
                        reloadItemMetadata();

                        showPlayControl(-2);

                    } else {
                        // Download has been successful
                        if (Log.isLoggable(1)) {
                            Log.info("OpenItemScreenController", "Item download succeeded for " + downloadMessage.getFullName());
                        }
                        reloadItemMetadata();

                        // After a successful download the record's item_path is pointed at the
                        // downloaded file and the position time is reset, so loadItem and the
                        // refreshed controls use the local copy from the start.
                        if (currentItem != null) {
                            int index = currentItem.getFieldIndex("item_path");
                            currentItem.setString(index, downloadMessage.getFullName());
                        }
                        if (getCurrentPlayback() != null) {
                            if (getCurrentPlayback().getPosition() != null) {
                                getCurrentPlayback().getPosition().resetTime();
                            }
                        }

                        loadItem();
                        getPlayerControls().refreshState(true, currentItem);

                        if (Log.isLoggable(2)) {
                            Log.debug("OpenItemScreenController", "Playing item after download");
                        }
                    }
                }
            }
        } else if (message instanceof UploadTaskMessage) {
            ItemTaskMessage uploadMessage = (UploadTaskMessage) message;

            // Matches the sync source by identity and the local id by equals, the same test
            // isForCurrentItem applies to downloads; the record is reloaded after both success and
            // failure.
            if (uploadMessage.getSyncItem() == source.getSyncSource() && uploadMessage.getLocalId().equals(getPlaybackItem().getItemId())) {
                if (uploadMessage.getTaskType() == 0) {
                    if (Log.isLoggable(1)) {
                        Log.info("OpenItemScreenController", "Item upload begins");
                    }

                    updateLayoutForItem();
                } else if (uploadMessage.getTaskType() == 3) {
                    if (uploadMessage.isFailed()) {
                        if (Log.isLoggable(1)) {
                            Log.info("OpenItemScreenController", "Item upload failed");
                        }
                        getPlayerControls().showUploadFailed();

                    } else {
                        if (Log.isLoggable(1)) {
                            Log.info("OpenItemScreenController", "Item upload succeeded");
                        }
                        getPlayerControls().restoreDefaultState();
                    }
                    reloadItemMetadata();
                }
            }
        } else if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {

            ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage) message;

            // Status changes from other plugins' players are ignored.
            if (source == msg.getPlugin()) {

                if (Log.isLoggable(2)) {
                    Log.debug("OpenItemScreenController", "Status of player changed " + msg);
                }
                int status = msg.getNewStatus();

                if (screen == null) {
                    if (Log.isLoggable(2)) {
                        Log.debug("OpenItemScreenController", "Screen is null, not changing button layout");
                    }
                    return;
                }

                // While stickyPrepare is set, every stop status (-2) is skipped and the flag stays
                // set; the first other status clears it and is handled normally. Example:
                // moveTo(1) in status 1 sets the flag, the following -2 is ignored, and the next
                // status 1 clears it.
                if (stickyPrepare && status == -2) {
                    Log.debug("OpenItemScreenController", "Sticky prepare, ignore stop");
                } else {
                    stickyPrepare = false;
                    switch (status) {
                        case -2:
                            loadUI();
                            // Keeps the previous lastItemId when the playback location has no id
                            // yet.
                            lastItemId = getPlaybackItem().getItemId() != null ? getPlaybackItem().getItemId() : lastItemId;
                            if (screen != null) {
                                // Item info is shown only for synced sources whose media-type
                                // plugin offers it.
                                if (source.isSynced()
                                        && MediaTypePluginRegistry.findPluginFor(getCurrentItem()).hasItemInfo()) {
                                    screen.showItemInfo(source, getCurrentItem());
                                }
                            }
                            break;
                        case -1:
                            // Status -1 pastes a position built in the direction carried by the
                            // message.
                            pasteItemIntoPager(getCurrentPlayback().new ScriptPosition(msg.getDirection()));
                            break;
                        case 0:
                            Log.error("OpenItemScreenController", "There must have been an error while preparing, show alert message");
                            loadUI();
                            // Status 0 means preparing failed; playCurrentItem decides between
                            // error dialog, toast or download offer.
                            playCurrentItem();
                            break;
                        case 1:
                            loadUI();
                            lastItemId = getPlaybackItem().getItemId() != null ? getPlaybackItem().getItemId() : lastItemId;
                            break;
                        case 2:
                            loadUI();
                            lastItemId = getPlaybackItem().getItemId() != null ? getPlaybackItem().getItemId() : lastItemId;
                            // Once set, playerReady is never cleared here, so shouldPlayNext
                            // allows wrapping for the rest of the controller's life.
                            playerReady = true;
                            break;
                    }
                }
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.getStatus() == 2;
    }

    public boolean isPrepared() {
        return player != null && player.getStatus() == 1;
    }

    /**
     * Pastes the items next to the current position into the pager.
     */
    public void initScreen(boolean firstStartOfScreen) {
        if (Log.isLoggable(3)) {
            Log.trace("OpenItemScreenController", "initScreen firstStartOfScreen=" + firstStartOfScreen);
        }

        // Both neighbours of the current position are pasted so the pager can swipe either way.
        if (getCurrentPlayback() != null) {
            Log.debug("OpenItemScreenController", "Pasting next item into pager");
            pasteItemIntoPager(getCurrentPlayback().getPosition().next());
            Log.debug("OpenItemScreenController", "Pasting previous item into pager");
            pasteItemIntoPager(getCurrentPlayback().getPosition().previous());

        } else Log.info("OpenItemScreenController", "No playback set");
    }

    /**
     * Check with the current item extension if this item can be played.
     * @return true iff the item is supported
     */
    protected boolean isItemSupported() {
        // Support depends only on the extension of itemName being a music extension in the
        // customization.
        String ext = ServiceLocator.getUrlParser().getExtension(itemName);
        return controller.getCustomization().isMusicExtension(ext);
    }

    protected void showPlayControl(int status) {
        if (screen != null) {
            if (Log.isLoggable(2)) {
                Log.debug("OpenItemScreenController", "Showing play control for playback status " + status);
            }
            screen.setPlayControl(this, getPlaybackControlMode(status));
        }
    }

    /**
     * The sync source is compared by identity and the local id by equals with the playback
     * location's id.
     */
    protected boolean isForCurrentItem(DownloadTaskMessage message) {
        return message.getSyncItem() == source.getSyncSource()
            && message.getLocalId().equals(getPlaybackItem().getItemId());
    }

    /**
     * Starts loading the preview of the current item, if it has one.
     */
    protected void loadPreview() {
        // Only beta builds load previews; progress comes back through onItemResult with this
        // controller as listener.
        if (controller.getCustomization().isFaceDetectionEnabled() && source != null && screen != null) {
            screen.onSelect();
            // The record is fetched again by id from the active table rather than taken from
            // currentItem; a missing record ends the call.
            StorageRecord item = MediaMetadataUtils.getItemByKey(getCurrentItemId(), source.getActiveTable());
            if (item == null) {
                return;
            }
            String preview = MediaMetadataUtils.getStringField("preview_path", item);
            // Only a non-empty preview path starts the face count.
            if (StringUtils.isNotEmpty(preview)) {
                ServiceLocator.countFaces(preview, getCurrentItemId(), this);
            }
        }
    }

    public boolean shouldAutoHide() {
        // False when there is no current record; otherwise the media-type plugin decides.
        return getCurrentItem() != null && MediaTypePluginRegistry.findPluginFor(getCurrentItem()).isAutoHideEnabled();
    }

    public void updateActionBar() {
        Boolean localItem = isCurrentItemLocal();
        // With no player the save state is left as it is; otherwise saving is enabled exactly for
        // local items.
        if (localItem != null) {
            if (screen != null) {
                screen.setSaveEnabled(localItem.booleanValue());
            }
        }
    }

    /**
     * Returns if the currently opened item is a local one.
     *
     * @return true if the item is a local file, false otherwise. It is null
     * if there is no player
     */
    public Boolean isCurrentItemLocal() {
        if (player == null) {
            Log.error("OpenItemScreenController", "No player to query for current item");
            return null;
        }
        StorageRecord current = player.getPlaybackState().getMetadata();
        // A location without metadata counts as not local rather than unknown.
        if (current != null) {

            String url = current.getString(current.getFieldIndex("item_path"));
            return MediaMetadataUtils.isLocalPath(url);

        }
        return false;
    }

    /**
     * Return true if we're connected to the network, if not it shows a toast
     * informing about the disconnection.
     *
     * @return true if we're connected
     */
    public boolean checkConnection() {
        // The navigator shows the no-connection toast itself when offline.
        if (dialogs.isConnectedOrShowMessage(screen, strings.getString("no_connection_toast"))) {
            return true;
        }
        return false;
    }

    public boolean isCurrentItemInLabel() {
        ItemLocation playbackTarget = getPlaybackItem();
        // ItemLocation.EMPTY is compared by identity; an empty location is never in a label.
        if (playbackTarget != ItemLocation.EMPTY) {
            return isItemInLabel(playbackTarget.getItemId());
        }
        return false;
    }

    public boolean hasItemMetadata() {
        // False when there is no record; otherwise the negation of hasNoForeignOrigin.
        return currentItem != null ? !MediaMetadataUtils.hasNoForeignOrigin(currentItem) : false;
    }

    protected boolean canShowCover() {
        // True when the resolved item has a local location.
        return getCurrentPlayback().resolveItem().getLocations().hasLocal();
    }

    /**
     * @return True if the current position has a positive time.
     */
    protected boolean hasNextItem() {
        return getCurrentPlayback().getPosition().getTime() > 0L;
    }

    /**
     * Notifies the screen once per item when the preview download passes the configured threshold.
     */
    @Override
    public void onItemResult(Long itemId, int progress) {
        FeatureFlags flags = getFeatureFlags();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        OpenItemScreen current = screen;
        // All conditions must hold: a screen, progress at or above the threshold, face detection
        // enabled, downloads allowed, the id still current, and the id not yet in the controller's
        // local set. Example: with a threshold of 50, progress 30 does nothing, 60 notifies and
        // records the id, and a later 80 is skipped.
        if (current != null && progress >= customization.getPreviewProgressThreshold() && customization.isFaceDetectionEnabled() && flags.isDownloadAllowed()
                && itemId.equals(getCurrentItemId()) && !controller.getLocalSet().contains(itemId)) {
            // The id is recorded before notifying, so the controller-wide set keeps the
            // notification to one per item even across screens.
            controller.getLocalSet().add(itemId);
            current.onPreviewAvailable();
        }
    }

    /**
     * Removes the current item from the label and closes the screen.
     */
    public void removeFromLabel() {
        if (checkConnection()) {
            // Without a label nothing happens; with one, the screen closes right after the removal
            // request is handed over.
            if (labelSource.getLabel() != null) {
                Vector<Long> itemIds = new Vector<Long>(1);
                itemIds.add(getCurrentItemId());
                labelRemover.removeFromLabel(itemIds, labelSource.getLabel(), screen);
                screen.close();
            }
        }
    }

    public void addToLabel() {
        if (checkConnection()) {
            Vector<Long> ids = new Vector<Long>(1);
            ids.add(getCurrentItemId());
            Label targetLabel = getLabel();
            // -1L is passed as the album id when there is no label.
            labelSharer.addItemsToAlbum(ids, screen, targetLabel != null ? targetLabel.getId() : -1L);
        }
    }

    protected void reloadItemMetadata() {
        // Unlike refreshItemMetadata, this replaces currentItem with whatever the lookup returns,
        // using the table of the playback location's plugin.
        currentItem = MediaMetadataUtils.getItemByKey(getPlaybackItem().getItemId(),
                getPlaybackItem().getPlugin().getActiveTable());
    }

    public void attachScreen() {
        // The player binds to the screen before loadUI draws it.
        player.canHandle(getScreen());
        loadUI();
    }

    /**
     * Loads the item at the playback position from its table. As a side
     * effect, updates the currentItem reference.
     */
    protected void loadItem() {
        RecordCursor cursor = null;
        Table table = null;
        Long id = player.getPlaybackState().getItemId();
        if (Log.isLoggable(2)) {
            Log.debug("OpenItemScreenController", "loadItem with ID " + id);
        }
        try {
            table = player.getPlaybackState().getPlugin().getActiveTable();
            table.open();
            // Selects by the playback location's key, from the location plugin's table rather than
            // the controller's table field.
            cursor = table.select(table.criteriaForKey(id));
            if (cursor.hasMoreElements()) {
                StorageRecord t = cursor.nextElement();
                // The source provider, when present, is told about the fresh record before any
                // comparison.
                TableChangeListener listener = source.getSourceProvider();
                if (listener != null) {
                    listener.notifyTupleChanged(t, source.getActiveTable());
                }

                // currentItem and the UI change only when isSameItem says the record differs,
                // which avoids redrawing on every resume.
                if (hasItemChanged(t, currentItem)) {
                    Log.trace("OpenItemScreenController", "Current item has changed, refresh UI");
                    currentItem = t;
                    loadUI();
                }
            } else {
                if (Log.isLoggable(1)) {
                    Log.info("OpenItemScreenController", "This id (" + id + ") does not correspond to any item");
                }
                // A missing row or any failure clears itemName but keeps the previous currentItem.
                itemName = null;
            }
        } catch (Exception e) {
            Log.error("OpenItemScreenController", "Cannot get item meta information", e);
            itemName = null;
        } finally {
            // Cursor and table are closed on every path; an IOException on close is ignored.
            if (cursor != null) {
                cursor.close();
            }
            if (table != null) {
                try {
                    table.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Updates the player controls for the current item.
     */
    protected void updateLayoutForItem() {
        if (screen != null) {
            // Needs a screen because the controls are rebuilt against the screen's activity.
            getPlayerControls().handleOpenItem(currentItem, screen.getScreenActivity());
        }
    }

    public synchronized void loadUI() {
        Log.trace("OpenItemScreenController", "loadUI begin");
        // Without a screen or a record only the auto-hide timer is restarted.
        if (screen != null && currentItem != null) {
            refreshItemMetadata();
            if (Log.isLoggable(2)) {
                Log.debug("OpenItemScreenController", "Showing representation of item named " + itemName);
                Log.debug("OpenItemScreenController", getPlaybackItem().toString());
            }
            // An unsupported item gets the unplayable title instead of a play control, but is
            // still pasted and laid out.
            if (isItemSupported()) {
                showPlayControl(player.getStatus());
            } else {
                showUnplayableMessage();
            }
            pasteItemIntoPager(getPlaybackEntry());
            updateLayoutForItem();
            onItemLoaded(currentItem);
        }
        // Runs on every loadUI, so each redraw restarts the hide countdown.
        scheduleAutoHide();
        Log.trace("OpenItemScreenController", "loadUI end");
    }

    public Long getCurrentItemId() {
        // getPlaybackItem dereferences the player, so the null check only covers a missing
        // location.
        return getPlaybackItem() == null ? null : getPlaybackItem().getItemId();
    }

    public void onCreateScreen() {
        Log.debug("OpenItemScreenController", "onCreateScreen");
        if (player != null) {
            player.canHandle(screen);
        }
    }

    public void onDestroyScreen() {
        if (Log.isLoggable(3)) {
            Log.trace("OpenItemScreenController", "onDestroyScreen");
        }
        if (player != null) {
            if (Log.isLoggable(2)) {
                Log.debug("OpenItemScreenController", "Player status is " + player.getStatus() + ", quitting the player");
            }
            player.onScreenExit(screen);
        }
        // The hide timer is cancelled before the screen is cleared so its task does not fire on a
        // destroyed screen.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        if (playerControls != null) {
            playerControls.dispose();
        }
        // setScreen(null) runs last, after the player and controls have used the old screen.
        setScreen(null);
    }

    public void onScreenResumed() {
        updateActionBar();
        loadItem();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public synchronized void togglePlayback() {
        player.togglePlayback();
    }

    public void releasePlayer() {
        player.release();
    }

    /**
     * Tells if the label of the list has been shared.
     */
    public boolean isShared() {
        // False when there is no label.
        Label label = labelSource.getLabel();
        return label != null ? label.haveBeenShared() : false;
    }

    protected void onItemRemoved(Object item) {
        // The removed key is not used; the whole screen reloads its query.
        screen.reloadFromQuery();
    }

    public Label getLabel() {
        return labelSource.getLabel();
    }

    /**
     * Tracks the deletion and requests the deletion of the current item.
     */
    public boolean requestDelete() {

        // The event is tracked before confirmation, so a cancelled or offline deletion still
        // counts.
        trackEvent(Event.DELETE, createAnalyticsParams());

        return confirmAndDelete();
    }

    protected boolean confirmAndDelete() {

        // Without a connection only local-only items can be deleted
        if (!getPlaybackItem().getLocations().hasLocalOnly() && !checkConnection()) {
            return false;
        }

        Vector<Long> idsToRemove = new Vector<Long>();
        idsToRemove.addElement(getPlaybackItem().getItemId());

        // Captured before the prompt so the callback uses the script size at the moment of the
        // request.
        boolean justOne = getCurrentPlayback().getScriptSize() == 1;
        new DeleteController(idsToRemove, source, screen, controller).promptDeletion(() -> stopAndClose(justOne));
        return true;
    }

    public synchronized void stopPlayback() {

        // Stopping while in status 1 sets stickyPrepare so the stop status that follows is
        // ignored.
        if (player.getStatus() == 1) {
            stickyPrepare = true;
        }

        // The player advances only when shouldPlayNext allows it; otherwise this method changes
        // nothing but the flag.
        if (shouldPlayNext()) {
            player.next();
        }
    }

    public void saveToDevice() {
        trackEvent(Event.SAVE_TO_DEVICE, createAnalyticsParams());
        // Items of a non-local source are saved locally; for a local source saveLocally is false.
        saveItems(!source.isLocalSource(), false);
    }

    public ItemLocation getPlaybackItem() {
        return player.getPlaybackState();
    }

    public StorageRecord getCurrentItem() {
        return currentItem;
    }

    public void trackEvent(Event event, AnalyticsExtras extras) {
        AnalyticsHolder.monitor.trackEvent(event, extras);
    }

    protected String[] getExportedPaths(StorageRecord record) {
        // Returns null when the "exported" field is null or empty, otherwise the names parsed by
        // ExportsInfoCodec.
        if (!record.isNull(record.getFieldIndex("exported"))) {
            String exportField = record.getString(record.getFieldIndex("exported"));
            if (exportField != null && exportField.length() != 0) {
                return ExportsInfoCodec.parseExportNames(exportField);
            }
        }
        return null;
    }

    public void share() {

        trackEvent(Event.SHARE, createAnalyticsParams());

        // Opens the album dialog for the current item using the screen's activity.
        AlbumDialog.create(screen.getScreenActivity(), controller)
                    .withItems(Collections.singletonList(getCurrentItemId()), source)
                    .show();
    }

    public void shareLink() {

        trackEvent(Event.SHARE, createAnalyticsParams());

        // Same tracking as share, but the dialog is built for links and the screen itself is cast
        // to a Context.
        AlbumDialog.create((Context) screen, controller)
                    .forLinks(Arrays.asList(new Long[]{getCurrentItemId()}), source)
                    .show();
    }

    public void initialize(Controller controller) {
        this.controller = controller;
        this.controller.getConfiguration();
        // The handlers below capture the source set at this moment, so a later setSource does not
        // reach them.
        this.customization = controller.getCustomization();
        setPlayerControls(new InfoBarController(source, controller));
        labelSharer = new AddToLabelHandler(source, controller);
        labelRemover = new RemoveFromLabelHandler(source);
        deleter = new SaveItemsHandler(source, controller);
        // The string lookup comes from the source manager and the navigator from the sync manager.
        setStrings(controller.getSourceManager());

        setDialogs(controller.getSyncManager());
    }

    public Table getTable() {
        return table;
    }

    protected InfoBarController getPlayerControls() {
        // Creates the controls on demand, for instance after setScreen(null) cleared them.
        if (playerControls == null) {
            playerControls = new InfoBarController(source, controller);
        }
        return playerControls;
    }

    protected void saveItems(boolean saveLocally, boolean resetAfterSave) {
        if (checkConnection()) {
            Vector<Long> ids = new Vector<Long>();
            ids.addElement(getPlaybackItem().getItemId());
            // Saving needs a connection; disableSave and onItemsSaved run as the handler's
            // callbacks, and onItemsSaved resets only when resetAfterSave is true.
            deleter.saveItems(ids, saveLocally, screen, () -> disableSave(), () -> onItemsSaved(resetAfterSave), false, false);
        }
    }

    public Playback.ScriptPosition getPlaybackEntry() {
        // Null when there is no playback.
        return getCurrentPlayback() != null ? getCurrentPlayback().getPosition() : null;
    }

    public void runPendingActions() {
        Vector<Runnable> actions = pendingActions;
        if (actions != null) {
            // Iterates a copy so removing each action after it runs cannot upset the loop; actions
            // added meanwhile stay for the next call, and an exception leaves the rest queued.
            for (Runnable action : new Vector<Runnable>(actions)) {
                action.run();
                actions.remove(action);
            }
        }
    }

    /**
     * Adds an action to the list of pending actions
     * @param action
     */
    public void addPendingAction(Runnable action) {
        // The list is created on the first call and again after setScreen(null) dropped it.
        if (pendingActions == null) {
            pendingActions = new Vector<Runnable>();
        }
        pendingActions.add(action);
    }

    public ListRequestBuilder getLabelSource() {
        return labelSource;
    }

    /**
     * Schedules a task to auto hide the infobar/actionbar of the screen after a while.
     */
    public synchronized void scheduleAutoHide() {
        // The old timer is cancelled first, so only the latest countdown can fire.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        Log.debug("OpenItemScreenController", "Creating timer for displaying neater open item and hiding action bar");
        // A new Timer is created even when createHideTask returns null, in which case nothing is
        // scheduled.
        hideTimer = new Timer();
        TimerTask hideTask = createHideTask();
        if (hideTask != null) {
            try {
                // The hide task fires 6000 ms after scheduling; an IllegalStateException from the
                // timer is logged and ignored.
                hideTimer.schedule(hideTask, 6000L);
            } catch (IllegalStateException e) {
                Log.error("OpenItemScreenController", "Error scheduling task", e);
            }
        }
    }

    public synchronized void moveTo(int step) {
        if (Log.isLoggable(3)) {
            Log.trace("OpenItemScreenController", "moveTo " + step);
        }
        final int newStep = step;

        // moving forward while in status 1: the following stop is ignored
        if (newStep > 0 && player.getStatus() == 1) {
            stickyPrepare = true;
        }

        Log.debug("OpenItemScreenController", "Looking ahead for pasting");
        player.seekToIndex(newStep);

        // The preview for the new position is requested right after seeking.
        loadPreview();
    }

    /**
     * Called by loadUI, and by onMessage when the current item's exports info changes.
     */
    protected abstract void onItemLoaded(StorageRecord item);

    protected abstract boolean isAutoPlayEnabled();

    /**
     * Called from loadUI, initScreen and for player status -1.
     */
    protected abstract void pasteItemIntoPager(Playback.ScriptPosition item);
}
