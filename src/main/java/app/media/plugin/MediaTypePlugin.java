/*
 * Abstract base for one media type: it reports the type key, label, extensions and capability
 * flags, and builds the views, the ItemViewHandler and the storage folder for items of that type.
 * Plugins are registered in MediaTypePluginRegistry under the value of getMediaType. Defaults give
 * only the common metadata details, import thumbnails through the media handler from URIs but not
 * from paths, and supply no path provider. createSlots maps eight thumbnail slots onto the view
 * factories.
 */
package app.media.plugin;

import android.content.Context;
import android.net.Uri;

import app.mediametadata.MetadataExtractor;
import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.client.source.PlaybackSpeed;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.TupleUtils;

import messages.MessageLookup;

import ui.ThumbnailSlots;

import java.io.File;
import java.util.List;

public abstract class MediaTypePlugin implements MetadataExtractor {
    // Marker returned by plugins that accept any extension; such a plugin is used as fallback
    public static String[] extensions = new String[0];

    /**
     * Registry key: registering a second plugin with the same value replaces the first.
     */
    public abstract String getMediaType();

    public abstract Object createMetadata();

    public abstract String getTypeLabel();

    public String getTypeSuffix() {
        return "";
    }

    @Override
    public List<MetadataExtractor.ColumnDef> extractMetadata(StorageRecord sourceItem, String mimeSubtype, MessageLookup texts) {
        // mimeSubtype is ignored; only the common details of the record are returned.
        return TupleUtils.getCommonDetails(sourceItem, texts);
    }

    public abstract boolean supportsUpload();

    public abstract boolean isTransferable();

    public abstract boolean isEditable();

    public boolean isEnabled() {
        return true;
    }

    /**
     * Whether the item viewer can show an info panel for this type's items.
     */
    public boolean hasItemInfo() {
        return true;
    }

    /**
     * Whether the item viewer hides its controls on its own; on for visual media only.
     */
    public boolean isAutoHideEnabled() {
        return false;
    }

    public int getMetadataType() {
        return -1;
    }

    /**
     * Extensions are matched ignoring case against the file's extension; returning the shared
     * extensions array makes this plugin the fallback instead.
     */
    public abstract String[] getSupportedExtensions();

    public String getMimeType() {
        return null;
    }

    /**
     * The returned handler writes this type's records, e.g. MediaItemRecordMapper.
     */
    public abstract ItemViewHandler createSource(FolderTable folderTable, MediaSourceHandler mediaHandler);

    public abstract ThumbnailView createFullView(ScreenView parent);

    public abstract ThumbnailView createListView(ScreenView parent);

    public abstract ThumbnailView createDetailView(ScreenView parent);

    public abstract ThumbnailView createThumbnailView(ScreenView parent);

    /**
     * Unless overridden, slot 3 and slot 8 both produce a thumbnail view.
     */
    public ThumbnailView createDefaultView(ScreenView parent) {
        return createThumbnailView(parent);
    }

    public abstract ThumbnailView createBigView(ScreenView parent);

    public abstract ThumbnailView createSmallView(ScreenView parent);

    public abstract ThumbnailView createPlaceholderView(ScreenView parent);

    public abstract Object getCacheKey(StorageRecord item);

    public abstract OpenItemScreenController getSourceConfig();

    public abstract File getStorageDir();

    /**
     * By default nothing is imported from a path; importing from a URI is left to the media handler.
     */
    public boolean importFromPath(MediaSourceHandler mediaHandler, String uri, int width, int height, PlaybackSpeed criteria, Context cxt) {
        return false;
    }

    public boolean importFromUri(MediaSourceHandler mediaHandler, Uri uri, int width, int height, PlaybackSpeed criteria) {
        // The handler's result is returned as is.
        return mediaHandler.createThumbnailFromUri(uri, width, height, criteria);
    }

    public boolean hasThumbnail() {
        return false;
    }

    public Object createExtras() {
        return null;
    }

    public boolean isRemote() {
        return false;
    }

    /**
     * Null by default; callers get no path provider unless a subclass overrides this.
     */
    public ItemPathProvider getPathProvider(Controller parent, Object arguments) {
        return null;
    }

    /**
     * Each getter builds a new view on every call, so callers get fresh instances rather than a
     * cached one; parent is captured for all eight slots.
     */
    public ThumbnailSlots createSlots(final ScreenView parent) {
        return new ThumbnailSlots() {
            @Override
            public ThumbnailView getThumbnailView1() {
                return MediaTypePlugin.this.createSmallView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView2() {
                return MediaTypePlugin.this.createPlaceholderView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView3() {
                return MediaTypePlugin.this.createDefaultView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView4() {
                return MediaTypePlugin.this.createListView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView5() {
                return MediaTypePlugin.this.createDetailView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView6() {
                return MediaTypePlugin.this.createFullView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView7() {
                return MediaTypePlugin.this.createBigView(parent);
            }

            @Override
            public ThumbnailView getThumbnailView8() {
                return MediaTypePlugin.this.createThumbnailView(parent);
            }
        };
    }
}
