/*
 * Turns a selection of item ids into a photo collage session. createSelectionCollage rejects fewer
 * than two ids; otherwise it starts CollageLoadTask. The task shows a progress dialog, loads the
 * media items on a worker thread, validates them and calls launchCollage, which opens the collage
 * viewer with an options map. That viewer is kept in viewerHolder so later onActivityResult calls
 * reach it, and CollageCompletionHandler saves the first item the viewer returns.
 */
package app.montage;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsHolder;
import app.labels.LabelStoreImpl;
import app.labels.RemoteItemsProvider;
import app.media.save.CollageSaveHandler;
import app.media2.LocalMediaItemSource;
import app.media2.MediaItemSource;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.sync.refresh.RefreshablePlugin;
import app.viewer.FragmentViewerHost;
import app.viewer.ViewerHost;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.ActivityResultListener;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.LogUtils;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.PhotoCollageViewer;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import messages.MessageLookup;

import common.Optional;

public class CollageController implements ActivityResultListener {
    /**
     * Empty until launchCollage obtains a viewer, so activity results that arrive before any
     * collage was opened are ignored; if getViewer throws, the previous value is kept.
     */
    private Optional<PhotoCollageViewer> viewerHolder = Optional.empty();
    private final ViewerHost host;

    /**
     * Private; instances come only from create, and the fragment is wrapped in a host that later
     * supplies the context, cache directory and viewer.
     */
    private CollageController(Fragment fragment) {
        this.host = new FragmentViewerHost(fragment);
    }

    /**
     * Logs a start event, fills the viewer option map and opens the collage editor; any exception
     * from getting the viewer or creating the collage is logged and shown as an error toast
     * instead of propagating.
     */
    private void launchCollage(List<MediaItem> list) {
        AnalyticsHolder.monitor.logEvent(Event.COLLAGE_START);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("option_native_sharing", true);
        hashMap.put("option_custom_action_enabled", false);
        hashMap.put("option_exit_collage_editor_after_save", true);
        // Saved collages are written under the host context's cache directory.
        hashMap.put("option_saved_photos_directory", collageCacheDir());
        // Example: a list of 3 items picks COLLAGE; a list of exactly 1 item picks STICKER.
        if (list.size() > 1) {
            hashMap.put("option_collage_display_context", PhotoCollageViewer.CollageDisplayContext.COLLAGE);
        } else {
            hashMap.put("option_collage_display_context", PhotoCollageViewer.CollageDisplayContext.STICKER);
        }
        try {
            // Stored before createPhotoCollage runs so that a result delivered to onActivityResult
            // can already be forwarded to this viewer.
            this.viewerHolder = Optional.of(this.host.getViewer());
            this.viewerHolder.get().createPhotoCollage(list, hashMap, 2233, new CollageCompletionHandler());
        } catch (Exception e) {
            LogUtils.logWithThrowable("CollageViewer", () -> {
                return launchErrorMessage();
            }, e);
            showCreateError();
        }
    }

    /**
     * Builds a new item source on every call, with both collaborators tied to the plugin from
     * currentAccount; doInBackground calls it on the worker thread.
     */
    private MediaItemSource createCollageService() {
        return new LocalMediaItemSource(new LabelStoreImpl(currentAccount()), new RemoteItemsProvider(currentAccount()));
    }

    public static ActivityResultListener create(Fragment fragment) {
        return new CollageController(fragment);
    }

    /**
     * Fetched fresh on each call from the controller's connector by a fixed source id;
     * createCollageService calls it twice.
     */
    private RefreshablePlugin currentAccount() {
        return Controller.getInstance().getConnector().getSourceById(2048);
    }

    private File collageCacheDir() {
        return this.host.getContext().getCacheDir();
    }

    private static void deliverResult(int i, int i2, Intent intent, PhotoCollageViewer photoCollageViewer) {
        photoCollageViewer.onActivityResult(i, i2, intent);
    }

    private void showCreateError() {
        Controller.getInstance().getSyncManager().postToast(Controller.getInstance().getSourceManager().getMessage("collage_create_error"));
    }

    /**
     * The index 2 passed to the message matches the two-item minimum enforced by
     * createSelectionCollage and validateItems.
     */
    private void showTooFewError() {
        Controller.getInstance().getSyncManager().postToast(Controller.getInstance().getSourceManager().getIndexedMessage("collage_too_few_pictures_selected_toast", 2));
    }

    @Override // com.gallavio.client.controller.ActivityResultListener
    public void onActivityResult(int i, int i2, Intent intent) {
        // Forwards request code, result code and data unchanged, only when a viewer has been
        // stored.
        this.viewerHolder.ifPresent(photoCollageViewer -> deliverResult(i, i2, intent, photoCollageViewer));
    }

    @Override // com.gallavio.client.controller.ActivityResultListener
    public boolean createSelectionCollage(List<Long> list, RefreshablePlugin refreshablePlugin) {
        // Only the id count is checked here. Example: 1 id shows the too-few toast and returns
        // false; 2 ids start the task and return true, even though validation after loading may
        // still reject them.
        if (list.size() < 2) {
            showTooFewError();
            return false;
        }
        new CollageLoadTask(list, refreshablePlugin).execute(new Void[0]);
        return true;
    }

    private static String launchErrorMessage() {
        return "Failed to launch collage viewer";
    }

    /**
     * AsyncTask steps run in order: onPreExecute shows the dialog on the main thread,
     * doInBackground loads items, and onPostExecute dismisses the dialog, validates and launches;
     * progressDialog is set in the first step and used in the last.
     */
    private class CollageLoadTask extends AsyncTask<Void, Integer, List<MediaItem>> {
        final RefreshablePlugin account;
        DialogManager.ProgressHandle progressDialog;
        final ScreenNavigator notifier;
        final List<Long> ids;
        final MessageLookup resources;

        public CollageLoadTask(List<Long> list, RefreshablePlugin refreshablePlugin) {
            this.ids = list;
            this.account = refreshablePlugin;
            this.notifier = Controller.getInstance().getSyncManager();
            this.resources = Controller.getInstance().getSourceManager();
        }

        /**
         * Counts photo items with a blocking RxJava pipeline on the calling thread; the list is
         * already in memory, so the count returns right away.
         */
        private long countPhotos(List<MediaItem> list) {
            return Observable.fromIterable(list).filter(mediaItem -> {
                return isPhoto(mediaItem);
            }).count().blockingGet().longValue();
        }

        private static boolean isPhoto(MediaItem mediaItem) throws Exception {
            return mediaItem.getMediaType().equals(MediaType.PHOTO);
        }

        /**
         * Rejections are checked in order. Example: 3 ids loading 3 items of which 1 is a photo
         * gives the too-few toast; 3 ids loading 2 items, both photos, gives the still-uploading
         * toast; 3 items with at least 2 photos pass.
         */
        private boolean validateItems(List<MediaItem> list) {
            if (countPhotos(list) < 2) {
                CollageController.this.showTooFewError();
                return false;
            } else if (list == null || list.size() != this.ids.size()) {
                this.notifier.postToast(this.resources.getMessage("common_the_items_you_selected_are_still_uploading_try_again_later"));
                return false;
            } else {
                return true;
            }
        }

        @Override // android.os.AsyncTask
        protected List<MediaItem> doInBackground(Void... voidArr) {
            // Runs off the main thread; the returned list is handed to onPostExecute.
            return CollageController.this.createCollageService().getItemsByIds(this.ids, this.account);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(List<MediaItem> list) {
            // Dismissed first, so the dialog closes whether validation passes or not.
            this.progressDialog.dismiss();
            if (validateItems(list)) {
                CollageController.this.launchCollage(list);
            }
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            DialogManager platformInfo = ServiceLocator.getDialogManager();
            DialogManager.ProgressConfig progressConfig = new DialogManager.ProgressConfig();
            progressConfig.message = this.resources.getMessage("get_content_preparing_message");
            // The dialog manager receives a 500 ms delay value together with the preparing
            // message.
            progressConfig.delayMillis = 500L;
            this.progressDialog = platformInfo.showProgressDialogForContext(CollageController.this.host.getContext(), progressConfig);
        }
    }

    /**
     * Only the list decides what happens: a null or empty list does nothing, otherwise only the
     * first item is passed to the save handler with this controller's host.
     */
    private class CollageCompletionHandler implements PhotoCollageViewer.CollageViewingCompletionHandler {
        @Override // com.altarel.realtimes.PhotoCollageViewer.CollageViewingCompletionHandler
        public void onViewingCompleted(List<MediaItem> list, Exception exc) {
            if (list == null || list.isEmpty()) {
                return;
            }
            MediaItem mediaItem = list.get(0);
            new CollageSaveHandler().saveMediaItem(mediaItem, Optional.of(CollageController.this.host));
        }
    }
}
