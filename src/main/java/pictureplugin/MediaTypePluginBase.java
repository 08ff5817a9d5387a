/*
 * Fixes the picture type's answers to the MediaTypePlugin: type "picture", label "pictures",
 * suffix "gallery" and the nine extensions below, and every boolean hook it overrides returns
 * true. Each remaining hook is routed to an abstract method: the view slots map one to one onto
 * eight thumbnail builders, and the fragment, query, import, content URI, folder and type-id hooks
 * pass straight through. A subclass therefore changes what is built, while this class decides
 * which slot uses which builder.
 */
package pictureplugin;

import android.content.Context;

import app.media.plugin.ItemPathProvider;
import app.media.plugin.MediaItemRecordMapper;
import app.media.plugin.MediaTypePlugin;
import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.PictureScreenController;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.MediaSourceHandler;

import java.io.File;

/**
 * Picture media type: uploadable, zoomable and editable. Subclasses supply the views, fragments,
 * MediaStore collection and thumbnail loading under the names below.
 */
public abstract class MediaTypePluginBase extends MediaTypePlugin {

    /**
     * Extensions are lower case with no leading dot. getSupportedExtensions returns this array
     * itself, not a copy, so a caller that writes to it changes it for every caller.
     */
    private static final String[] pictureExtensions = new String[] {
            "jpg", "jpeg", "jpe", "png", "gif", "bmp", "webp", "heic", "heif" };

    /**
     * Serves the small view slot.
     */
    public abstract ThumbnailView createListThumbnail(ScreenView screen);

    /**
     * Serves the placeholder slot.
     */
    public abstract ThumbnailView createCollaborativeCoverThumbnail(ScreenView screen);

    public abstract ThumbnailView createDefaultThumbnail(ScreenView screen);

    /**
     * Serves the list view slot; createFullView uses the grid builder instead.
     */
    public abstract ThumbnailView createFullSizeThumbnail(ScreenView screen);

    public abstract ThumbnailView createGallery2Thumbnail(ScreenView screen);

    public abstract ThumbnailView createGridThumbnail(ScreenView screen);

    public abstract ThumbnailView createMosaicThumbnail(ScreenView screen);

    /**
     * Serves createThumbnailView, while createBigView takes the other mosaic builder.
     */
    public abstract ThumbnailView createMosaic2Thumbnail(ScreenView screen);

    public abstract Object createFragment();

    /**
     * Receives the record passed to getCacheKey, which returns this method's result.
     */
    public abstract Object createSourceFragment(StorageRecord source);

    public abstract ItemPathProvider createMediaQuery(Controller controller, Object context);

    /**
     * Called by importFromPath with the same arguments in the same order; the flag it returns is
     * passed straight back.
     */
    public abstract boolean loadThumbnailImage(MediaSourceHandler handler, String imagePath, int width, int height, PlaybackSpeed playbackSpeed, Context context);

    /**
     * Returned by createExtras.
     */
    public abstract Object getContentUri();

    public abstract File getStorageDirectory();

    /**
     * Returned by getMetadataType.
     */
    public abstract int getMediaTypeId();

    @Override
    public String getMediaType() {
        return "picture";
    }

    @Override
    public String getTypeLabel() {
        return "pictures";
    }

    @Override
    public String getTypeSuffix() {
        // The suffix is "gallery" while the label is "pictures"; the two are separate strings.
        return "gallery";
    }

    @Override
    public boolean supportsUpload() {
        return true;
    }

    @Override
    public boolean isAutoHideEnabled() {
        return true;
    }

    @Override
    public boolean isTransferable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String[] getSupportedExtensions() {
        return pictureExtensions;
    }

    @Override
    public ItemViewHandler createSource(FolderTable folderTable, MediaSourceHandler mediaHandler) {
        return new MediaItemRecordMapper(folderTable, mediaHandler);
    }

    @Override
    public OpenItemScreenController getSourceConfig() {
        // A new controller on each call; nothing is shared between calls.
        return new PictureScreenController();
    }

    @Override
    public ThumbnailView createSmallView(ScreenView parent) {
        return createListThumbnail(parent);
    }

    @Override
    public ThumbnailView createPlaceholderView(ScreenView parent) {
        return createCollaborativeCoverThumbnail(parent);
    }

    @Override
    public ThumbnailView createDefaultView(ScreenView parent) {
        return createDefaultThumbnail(parent);
    }

    @Override
    public ThumbnailView createListView(ScreenView parent) {
        return createFullSizeThumbnail(parent);
    }

    @Override
    public ThumbnailView createDetailView(ScreenView parent) {
        return createGallery2Thumbnail(parent);
    }

    @Override
    public ThumbnailView createFullView(ScreenView parent) {
        return createGridThumbnail(parent);
    }

    @Override
    public ThumbnailView createBigView(ScreenView parent) {
        return createMosaicThumbnail(parent);
    }

    @Override
    public ThumbnailView createThumbnailView(ScreenView parent) {
        return createMosaic2Thumbnail(parent);
    }

    @Override
    public Object createMetadata() {
        return createFragment();
    }

    @Override
    public Object getCacheKey(StorageRecord item) {
        return createSourceFragment(item);
    }

    @Override
    public ItemPathProvider getPathProvider(Controller parent, Object arguments) {
        return createMediaQuery(parent, arguments);
    }

    @Override
    public boolean importFromPath(MediaSourceHandler mediaHandler, String uri, int width, int height, PlaybackSpeed criteria, Context cxt) {
        // The plugin's criteria argument arrives here as playbackSpeed, and cxt as context.
        return loadThumbnailImage(mediaHandler, uri, width, height, criteria, cxt);
    }

    @Override
    public boolean hasThumbnail() {
        return true;
    }

    @Override
    public Object createExtras() {
        return getContentUri();
    }

    @Override
    public File getStorageDir() {
        return getStorageDirectory();
    }

    @Override
    public int getMetadataType() {
        return getMediaTypeId();
    }
}
