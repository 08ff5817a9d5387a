package adapter;

import android.app.Activity;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadController;
import com.gallavio.android.mediatype.NativeFolderThumbnailView;
import com.gallavio.client.ui.view.ThumbnailBinder;
import com.gallavio.client.ui.view.ThumbnailView;

import java.lang.ref.WeakReference;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

/**
 * Adapter that shows the native folders with their own thumbnail view.
 */
public class NativeFolderAdapter extends MediaMetadataAdapter {

    /**
     * Held weakly so the adapter does not keep the activity alive. get() can return null, and that
     * null is then passed to the view.
     */
    private WeakReference<Activity> activityRef;
    private AndroidChronologicalSelectiveUploadController folderLauncher;

    public NativeFolderAdapter(
            Activity activity, AndroidChronologicalSelectiveUploadController folderLauncher,
            ThumbnailSlotFactory thumbnailSlots, ThumbnailBinder binder, SectionFactory sectionFactory, boolean ignoreThumbnail) {
        super(thumbnailSlots, binder, sectionFactory, ignoreThumbnail);
        // Registers the "native_folder" key under view type 6. getViewTypeKey returns this key for
        // every row.
        typeMap.put("native_folder", 6);
        this.activityRef = new WeakReference<>(activity);
        this.folderLauncher = folderLauncher;
    }

    /**
     * Creates the native folder thumbnail view.
     * @param thumbnailSlots the views available for the item type, not used here.
     * @return the created view.
     */
    @Override
    protected ThumbnailView createThumbnailView(ThumbnailSlots thumbnailSlots) {
        // A new folder view is created for each holder. The slots are not used.
        NativeFolderThumbnailView folderThumbnailView =
                new NativeFolderThumbnailView(activityRef.get(), folderLauncher);

        return folderThumbnailView;
    }


    @Override
    public String textAt(int position) {
        return "native_folder";
    }

}
