/*
 * Controls the screen for a single audio track: it builds the detail labels and values for the
 * loaded item and keeps a playback progress bar up to date. A Runnable posted on an Android
 * Handler refreshes the progress every second and reposts itself while the player is active.
 * Resume, completion and restartRefresh post it, and stopRefresh removes it. Details are built
 * from fixed column maps plus duration and size, but extracted metadata replaces them for items
 * whose origin is not omh. Deletion is refused while the track is playing or prepared.
 */
package com.gallavio.client.controller;

import android.os.Handler;

import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataExtractor;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import media.AudioStorageItem;

import eventbus.EventBus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OpenTrackScreenController extends OpenRemoteItemController {

    /**
     * Column name to string key, in insertion order; these entries are listed before the duration,
     * and the file entries after it.
     */
    private static final Map<String, String> trackInfoKeys = new LinkedHashMap<>();
    private static final Map<String, String> trackFileInfoKeys = new LinkedHashMap<>();

    static {
        trackInfoKeys.put("trackArtist", "open_track_artist");
        trackInfoKeys.put("trackAlbum", "open_track_album");

        trackFileInfoKeys.put("trackGenre", "open_track_genre");
        trackFileInfoKeys.put("trackNumber", "open_track_number");
        trackFileInfoKeys.put("name", "open_track_file_name");
        trackFileInfoKeys.put("origin", "open_track_file_source");
    }

    private boolean pendingPlay;
    /**
     * Updates the progress range while playing with a screen present, then reposts itself one
     * second later as long as the player is active, so the loop ends on its own once the player
     * goes inactive.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && screen != null) {
                screen.setProgressRange(player.getPosition(), player.getDuration());
            }
            if (handler != null && player.isActive()) {
                handler.postDelayed(refreshTask, 1000);
            }
        }
    };
    /**
     * Created in the field initializer, so it uses the looper of the thread that constructs the
     * controller.
     */
    private final Handler handler = new Handler();

    public OpenTrackScreenController() {
        EventBus.getInstance().subscribe(ConnectivityChangeMessage.class, this);
    }

    /**
     * Adds a label and value pair only when the column holds a value; the label is the localized
     * string for the map's value. An origin value of omh is left out.
     */
    private void addTrackInfo(Vector<String> detailLabels, Vector<String> detailValues, StorageRecord currentItem, Map.Entry<String, String> entry) {
        String trackDetailKey = entry.getKey();
        String trackDetailsLabelKey = entry.getValue();
        int index = currentItem.getColumnIndex(trackDetailKey);
        if (!currentItem.isNull(index)) {
            String itemValue = currentItem.getString(index);
            // the source is not shown for omh items
            if (trackDetailsLabelKey.equals("open_track_file_source") && itemValue.equals("omh")) {
                return;
            }
            detailLabels.add(strings.getString(trackDetailsLabelKey));
            detailValues.add(itemValue);
        }
    }

    /**
     * Fills the localized pattern from a positive millisecond duration: ${M} becomes whole minutes
     * and ${S} two-digit seconds. For example, 125000 ms gives M=2 and S=05. A null, zero or
     * negative duration adds nothing.
     */
    private void addDuration(Vector<String> detailLabels, Vector<String> detailValues, StorageRecord currentItem) {
        if (!currentItem.isNull(currentItem.getColumnIndex("trackDuration"))) {
            Long duration = currentItem.getLong(currentItem.getColumnIndex("trackDuration"));
            if(duration > 0) {
                String durationPattern = strings.getString("open_track_duration_value");

                long seconds = (duration / 1000) % 60;

                String secondsString = (seconds < 10 ? "0" : "") + seconds;

                String minutesString = String.valueOf((duration / 1000) / 60);

                durationPattern = StringUtils.replaceAll(durationPattern, "${S}", secondsString);
                durationPattern = StringUtils.replaceAll(durationPattern, "${M}", minutesString);
                detailValues.add(durationPattern);
                detailLabels.add(strings.getString("open_track_duration"));
            }
        }
    }

    /**
     * Shows the size in megabytes with two decimals, for example 1572864 bytes as 1.50; a size of
     * zero or less is skipped.
     */
    private void addSize(Vector<String> detailLabels, Vector<String> detailValues, StorageRecord currentItem) {
        Long itemSize = getItemSize(currentItem);
        if(itemSize > 0) {
            String sizePattern = strings.getString("open_track_size_value");
            sizePattern = StringUtils.replaceAll(sizePattern, "${M}", String.format("%1.2f", (float) itemSize / 1024 / 1024));
            detailValues.add(sizePattern);
            detailLabels.add(strings.getString("open_track_size"));
        }
    }

    private void runPostponedRefresh() {
        Log.debugLazy("OpenTrackScreenController", OpenTrackScreenController::getPostponedPlayMessage);
        startRefreshLoop();
    }

    /**
     * Opens the item, then schedules the first refresh one second later.
     */
    private void startRefreshLoop() {
        tryOpenItem();

        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    protected boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * When metadata extraction succeeds, its columns except name replace all details gathered
     * above. If the extraction throws, the column-based details stay. The shared text is set only
     * when exported paths exist.
     */
    @Override
    protected void onItemLoaded(StorageRecord currentItem) {
        Vector<String> detailsLabels = new Vector<>();
        Vector<String> detailsValues = new Vector<>();

        for (Map.Entry<String, String> entry : trackInfoKeys.entrySet()) {
            addTrackInfo(detailsLabels, detailsValues, currentItem, entry);
        }

        addDuration(detailsLabels, detailsValues, currentItem);

        for (Map.Entry<String, String> entry : trackFileInfoKeys.entrySet()) {
            addTrackInfo(detailsLabels, detailsValues, currentItem, entry);
        }

        addSize(detailsLabels, detailsValues, currentItem);

        String title = new AudioStorageItem(currentItem).getTitle();
        String[] exportedPaths = getExportedPaths(currentItem);
        String sharedText = null;
        if (exportedPaths != null) {
            sharedText = strings.getString("open_item_shared");
        }

        try {
            // the metadata is not read for omh items
            if (!"omh".equals(currentItem.getValue(currentItem.getColumnIndex("origin")))) {
                List<MetadataExtractor.ColumnDef> columns = source.createAdapter(currentItem).extractMetadata(currentItem, null, strings);

                detailsLabels = new Vector<>();
                detailsValues = new Vector<>();
                for (MetadataExtractor.ColumnDef column : columns) {
                    if ("name".equals(column.name)) {
                        continue;
                    }

                    detailsLabels.add(column.type);
                    detailsValues.add(column.defaultValue);
                }
            }
        } catch (Exception ignored) {

        }

        if (screen!=null) {
            screen.showItem(title, getItemSize(currentItem), detailsLabels, detailsValues, sharedText, exportedPaths, MediaMetadataUtils.isUploadStatusSix(currentItem));
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // Completion restarts the refresh loop, which ends again on its next run if the player is
        // no longer active.
        handler.postDelayed(refreshTask, 1000);
    }

    @Override
    protected boolean confirmAndDelete() {
        if (isPlaying() || isPrepared()) {
            controller.getSyncManager().showToast(screen, controller.getSourceManager().getString("open_item_cannot_delete_track_being_played"));
            return false;
        }

        return super.confirmAndDelete();
    }

    @Override
    public void scheduleAutoHide() {
    }

    public boolean isPendingPlay() {
        return pendingPlay;
    }

    /**
     * Without a screen, starting the refresh is queued as a pending action; otherwise it starts at
     * once.
     */
    @Override
    public void onScreenResumed() {
        super.onScreenResumed();

        if (screen == null) {
            addPendingAction(this::runPostponedRefresh);
        } else {
            startRefreshLoop();
        }
    }

    /**
     * Only the entry at the current playback position updates the screen's color indicator, based
     * on the item size; any other position is logged as an error.
     */
    @Override
    protected void pasteItemIntoPager(Playback.ScriptPosition position) {
        // check if the item to refresh is the current
        if (position.getIndex().equals(getPlaybackEntry().getIndex())) {
            screen.setColorIndicator(controller.getCustomization().getTrackIconColor(getItemSize(currentItem)));
        } else {
            Log.errorLazy("OpenTrackScreenController", OpenTrackScreenController::getPasteErrorMessage);
        }
    }

    private static String getPostponedPlayMessage() {
        return "running postponed play";
    }

    private static String getPasteErrorMessage() {
        return "Can paste item only on current position";
    }

    /**
     * Toggles the pending play flag
     */
    public void togglePending() {
        pendingPlay = !pendingPlay;
    }

    /**
     * Removing before posting leaves a single pending refresh instead of stacking a second loop.
     */
    public void restartRefresh() {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 1000);
        }
    }

    /**
     * Passes the progress value unchanged to the player as an index.
     */
    public void seekTo(int progress) {
        player.seekToIndex(progress);
    }

    public void stopRefresh()
    {
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }
}
