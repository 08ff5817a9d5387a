/*
 * Decides how to share a selection of item keys to a blog post. After checking for a non-empty
 * selection and a connection, it loads each key's record from the plugin's active table and keeps
 * only those whose upload is not completed. If none remain, the first key's guid opens the blog
 * post detail screen for a result. Otherwise each remaining item is queued as a manual pending
 * upload and a message is posted. The navigator and string lookup given to the constructor are the
 * only state kept.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.mediametadata.MediaMetadataUtils;
import app.screen.ScreenNavigator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.altarel.util.IMPUtil;
import com.gallavio.util.LogUtils;

import io.reactivex.Observable;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BlogPostShareHandler {

    private final MessageLookup stringProvider;

    private final ScreenNavigator navigator;

    public BlogPostShareHandler(ScreenNavigator navigator, MessageLookup stringProvider) {
        this.stringProvider = stringProvider;
        this.navigator = navigator;
    }

    private void showErrorMessage(String msgKey) {
        String message = stringProvider.getString(msgKey);
        navigator.postToast(message);
    }

    /**
     * Each remaining key becomes a manual pending upload built from its record and the plugin id,
     * inserted into the repository obtained from the activity. An oversize item is only logged and
     * skipped. The toast is posted inside the loop, so three keys give three toasts.
     */
    private void shareLocalItems(List<Long> items, RefreshablePlugin plugin, Activity activity) {
        for (Long id : items) {
            StorageRecord photo = MediaMetadataUtils.getItemByKey(id, plugin.getActiveTable());
            try {
                PendingUpload pendingUpload = PendingUploadFactory.createManual(photo, plugin.getId(), false);
                PendingUploadRepository pendingUploadRepository = PendingUploadRepository.getInstance(activity);
                pendingUploadRepository.insert(pendingUpload);
            } catch (ItemIsOversizeException e) {
                LogUtils.error("PostToBlogHandler", () -> oversizeMessage());
            }
            showErrorMessage("cannot_share_local_items");
        }
    }

    /**
     * The collection is copied into a list only to take its first element, so it must be
     * non-empty, which shareItems checks. The same request code 2000 is passed to the screen
     * config and to startActivityForResult.
     */
    private void openBlogPostDetail(Collection<Long> items, RefreshablePlugin plugin, Activity activity) {
        ArrayList<Long> paths = new ArrayList<>(items);

        String guid = MediaMetadataUtils.getGuidById(paths.get(0), plugin.getActiveTable());
        DetailBlogPostActivity.Config config = new DetailBlogPostActivity.Config(guid, 2000);
        activity.startActivityForResult(DetailBlogPostActivity.createIntent(activity, config), 2000);
    }

    private static StorageRecord loadItem(RefreshablePlugin plugin, Long id) throws Exception {
        return MediaMetadataUtils.getItemByKey(id, plugin.getActiveTable());
    }

    private static boolean isNotPlaceholder(StorageRecord photo) throws Exception {
        return !MediaMetadataUtils.isUploadCompleted(photo);
    }

    private static Long getItemId(StorageRecord photo) throws Exception {
        return (Long) photo.getKey();
    }

    /**
     * Each key goes through record lookup, the upload-completed test and back to its key, and the
     * calling thread blocks until the list is built. An exception thrown by a helper ends the
     * stream and surfaces from blockingGet.
     */
    private List<Long> filterShareableIds(Collection<Long> items, RefreshablePlugin plugin) {
        Observable<Long> observable = Observable.fromIterable(items)
                .map(id -> loadItem(plugin, id))
                .filter(record -> isNotPlaceholder(record))
                .map(record -> getItemId(record));

        return observable.toList().blockingGet();
    }

    /**
     * Returns without doing anything for a null or empty collection, or when the navigator reports
     * no connection. An empty filtered list means every item has completed its upload, so the
     * detail screen opens with the original collection.
     */
    public void shareItems(Collection<Long> items, RefreshablePlugin plugin, Activity activity) {
        if (IMPUtil.isNullOrEmpty(items)) return;

        if (!navigator.isConnectedOrToast()) return;

        List<Long> localItems = filterShareableIds(items, plugin);
        if (IMPUtil.isNullOrEmpty(localItems)) {
            openBlogPostDetail(items, plugin, activity);
        } else {
            shareLocalItems(localItems, plugin, activity);
        }
    }

    private static String oversizeMessage() {
        return "Item will be skipped due to it's size";
    }

}
