/*
 * Maps the MediaTypePlugin hooks for the file type onto abstract builders that a subclass
 * supplies, and fixes the type's own answers: type string "file", label and suffix "files",
 * uploadable, not transferable and not editable. Each view slot it overrides is routed to one
 * subclass thumbnail builder. The fragment, query and folder hooks are renamed pass-throughs, so
 * the subclass decides what is built while this class decides which slot gets which builder.
 */
package mediatype;

import app.media.plugin.ItemPathProvider;
import app.media.plugin.MediaItemRecordMapper;
import app.media.plugin.MediaTypePlugin;
import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NoopController;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.MediaSourceHandler;

import java.io.File;

/**
 * File media type: the fallback for any extension no other type claims. Files are uploaded as
 * they are; they are neither zoomed nor edited.
 */
public abstract class MediaType extends MediaTypePlugin {

    /**
     * Serves both the small and the default view slots, so one subclass view answers the two.
     */
    public abstract ThumbnailView createRowThumbnailView(ScreenView screenView);

    public abstract ThumbnailView createOperationThumbnailView(ScreenView screenView);

    public abstract ThumbnailView createRowAltThumbnailView(ScreenView screenView);

    public abstract ThumbnailView createCoverThumbnailView(ScreenView screenView);

    public abstract ThumbnailView createGridThumbnailView(ScreenView screenView);

    public abstract ThumbnailView createCompactThumbnailView(ScreenView screenView);

    /**
     * Answers createMetadata and takes no item, unlike createFragment below, which answers
     * getCacheKey with the record.
     */
    public abstract Object createPreviewFragment();

    public abstract Object createFragment(StorageRecord currentItem);

    /**
     * Called by getPathProvider with the controller and arguments passed straight through; the
     * config's type is left to the subclass.
     */
    public abstract ItemPathProvider createMediaQuery(Controller controller, Object mediaQueryConfig);

    /**
     * Returned as the plugin's storage folder by getStorageDir.
     */
    public abstract File getDownloadDirectory();

    @Override
    public String getMediaType() {
        return "file";
    }

    @Override
    public String getTypeLabel() {
        return "files";
    }

    @Override
    public String getTypeSuffix() {
        return "files";
    }

    @Override
    public boolean supportsUpload() {
        // Uploading stays allowed although files are neither transferable nor editable; each of
        // these flags is answered on its own.
        return true;
    }

    @Override
    public boolean isTransferable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String[] getSupportedExtensions() {
        return extensions;
    }

    @Override
    public ItemViewHandler createSource(FolderTable folderTable, MediaSourceHandler mediaHandler) {
        // A new record mapper on each call, bound to the given folder table and media handler.
        return new MediaItemRecordMapper(folderTable, mediaHandler);
    }

    @Override
    public OpenItemScreenController getSourceConfig() {
        // A new NoopController on each call, where the picture type returns a
        // PictureScreenController.
        return new NoopController();
    }

    @Override
    public ThumbnailView createSmallView(ScreenView parent) {
        return createRowThumbnailView(parent);
    }

    @Override
    public ThumbnailView createDefaultView(ScreenView parent) {
        return createRowThumbnailView(parent);
    }

    @Override
    public ThumbnailView createPlaceholderView(ScreenView parent) {
        // Placeholders use the operation thumbnail rather than the row one.
        return createOperationThumbnailView(parent);
    }

    @Override
    public ThumbnailView createListView(ScreenView parent) {
        return createRowAltThumbnailView(parent);
    }

    @Override
    public ThumbnailView createDetailView(ScreenView parent) {
        return createCoverThumbnailView(parent);
    }

    @Override
    public ThumbnailView createFullView(ScreenView parent) {
        // The full slot is served by the grid builder, and the big slot below by the compact one.
        return createGridThumbnailView(parent);
    }

    @Override
    public ThumbnailView createBigView(ScreenView parent) {
        return createCompactThumbnailView(parent);
    }

    @Override
    public Object createMetadata() {
        return createPreviewFragment();
    }

    @Override
    public Object getCacheKey(StorageRecord item) {
        return createFragment(item);
    }

    @Override
    public ItemPathProvider getPathProvider(Controller parent, Object arguments) {
        return createMediaQuery(parent, arguments);
    }

    @Override
    public File getStorageDir() {
        return getDownloadDirectory();
    }
}
