package app.media.save;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.PreviewHandler;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.altarel.realtimes.MediaItem;

import app.analytics.AnalyticsHolder;
import app.sync.refresh.RefreshablePlugin;

import io.reactivex.disposables.Disposable;

import java.io.File;

import kotlin.Unit;

import messages.MessageLookup;

import ui.ViewProvider;

import common.Optional;

public abstract class MediaSaveHandler {

    /**
     * Gets the source asset path
     * @param mediaItem to get the path from
     * @return the path
     */
    private static String getAssetPath(MediaItem mediaItem) {
        // Strips "/localhost" from the URI path, e.g. "/localhost/data/a.mp4" becomes
        // "/data/a.mp4".
        return StringUtils.replaceAll(mediaItem.getAssetUri().getPath(), "/localhost", "");
    }

    /**
     * Gets the thumbnail path from the mediaItem
     * @param mediaItem to get the path from
     * @return the path
     */
    private static String getThumbnailPath(MediaItem mediaItem) {
        return StringUtils.replaceAll(mediaItem.getThumbnailUri().getPath(), "/localhost", "");
    }

    /**
     * Gets the metric for the saves
     * @return the new event metric
     */
    protected abstract Event getEvent();

    /**
     * Gives the saved message to use
     * @return the message to show
     */
    protected abstract String getSavedMessage(MessageLookup messageLookup);

    /**
     * Gives the saved action message
     * @return the message to use
     */
    protected abstract String getSavedAction(MessageLookup messageLookup);

    /**
     * Fetches the query config to use for saves
     * @return the config to use
     */
    protected RefreshablePlugin getQueryConfig() {
        return Controller.getInstance().getConnector().getSourceById(2048);
    }

    /**
     * Saves the media item to the device.
     *
     * @param mediaItem to save
     * @param context to show
     * @return the disposable, or null if no context is present
     */
    public Disposable saveMediaItem(final MediaItem mediaItem, Optional<ViewProvider> context) {
        // Without a view there is nothing to show the snackbar on, so nothing is imported and null
        // is returned; callers must handle null.
        if (context.isPresent()) {
            ViewProvider view = context.get();

            // Gets the local item handler
            LocalItemHandler localItemHandler = new LocalItemHandler(getQueryConfig(), view.getContext());

            // Save to the file system.
            String assetPath = getAssetPath(mediaItem);
            // runSave runs once the import has created the record. Success values are ignored and
            // errors are only logged, so the caller never sees a failure.
            return localItemHandler.importFile(new File(assetPath),
                    LocalItemHandler.OperationType.Manual,
                    (StorageRecord record) -> runSave(mediaItem, view, record)).subscribe(RxUtils.ignoringConsumer(),
                    RxUtils.LOG_ERROR);
        }
        return null;
    }

    /**
     * Runs the save after the record is created
     * @param mediaItem to be saved
     * @param view to show the snackbar on
     * @param record representing the item
     * @return Unit
     */
    private Unit runSave(MediaItem mediaItem, ViewProvider view, StorageRecord record) {
        // Runs before saveItem so that subclasses can overwrite these fields there, as the collage
        // handler does.
        setPathFields(mediaItem, record);

        // Show the saved snackbar
        ItemInfo itemInfo = ItemInfo.of((Long) record.getKey(), getQueryConfig());
        showSavedSnackbar(itemInfo, view);

        // Moves the file and updates the record; the snackbar is already showing by then.
        saveItem(record, mediaItem);

        // Tracked once per completed runSave, using the subclass's event.
        trackSaveEvent();

        return Unit.INSTANCE;
    }

    /**
     * Goes and shows the given item in the Preview screen
     */
    private void openSavedItem(ItemInfo itemInfo) {
        showItemQuery(itemInfo);
    }

    /**
     * Shows the item query for this item.
     */
    private void showItemQuery(ItemInfo itemInfo) {
        SingleItemQueryResultProvider resultProvider = new SingleItemQueryResultProvider(itemInfo);
        PreviewHandler previewHandler = new PreviewHandler(itemInfo.refreshablePlugin, Controller.getInstance());
        previewHandler.showPreview(resultProvider, -1, null);
    }

    /**
     * Tracks the save event of the item
     */
    private void trackSaveEvent() {
        AnalyticsHolder.monitor.trackEvent(getEvent(), null);
    }

    /**
     * Shows the snackbar on the given view
     */
    private void showSavedSnackbar(final ItemInfo itemInfo, ViewProvider view) {

        MessageLookup messageLookup = Controller.getInstance().getSourceManager();
        // The action callback keeps itemInfo so that tapping it opens this item's preview.
        Controller.getInstance().getSyncManager().showSnackbar(view.getView(), getSavedMessage(messageLookup), getSavedAction(messageLookup), () ->  openSavedItem(itemInfo), null);
    }

    /**
     *  Sets the path fields.
     */
    protected void setPathFields(MediaItem mediaItem, StorageRecord record) {
        String thumbnailPath = getThumbnailPath(mediaItem);
        record.setString(record.getColumn("thumbnail_path"), thumbnailPath);
        record.setString(record.getColumn("preview_path"), thumbnailPath);
    }

    /**
     * Saves the file of the mediaItem
     */
    protected abstract void saveItem(StorageRecord record, MediaItem mediaItem);
}
