/*
 * Static, process-wide table from media-type string to its registered plugin. Plugins are added
 * with register, keyed by their getMediaType value, and every lookup then works on that key,
 * either given directly, read from a record's media_type column, or chosen from a file extension
 * by findMediaType. Lookups on null or unknown types give null.
 */
package app.media.plugin;

import app.mediametadata.MetadataExtractor;
import app.platform.ServiceLocator;
import app.screen.ScreenView;

import com.gallavio.client.source.FolderTable;
import com.gallavio.client.source.ItemViewHandler;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;
import com.gallavio.util.MediaSourceHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.ThumbnailSlotFactory;
import ui.ThumbnailSlots;

public class MediaTypePluginRegistry {

    /**
     * Plain HashMap shared by all static methods; its iteration order decides findMediaType ties.
     */
    static final Map<String, MediaTypePlugin> plugins = new HashMap<>();

    public static ThumbnailSlotFactory createResolver(final ScreenView parent) {
        // The returned factory gives null slots, after logging, for an unregistered type.
        return (mediaType) -> resolveView(parent, mediaType);
    }

    public static ItemViewHandler createSource(String mediaType, FolderTable folderTable, MediaSourceHandler mediaSourceHandler) {
        // Unlike getExtensions, there is no null check on the plugin, so the type must already be
        // registered.
        return findPlugin(mediaType).createSource(folderTable, mediaSourceHandler);
    }

    public static String[] getExtensions(String mediaType) {
        if (mediaType == null) {
            return null;
        }

        MediaTypePlugin handler = findPlugin(mediaType);
        if (handler != null) {
            return handler.getSupportedExtensions();
        } else {
            return null;
        }
    }

    /**
     * mediaTypeFilter must be non-null; plugins whose type is not in it are skipped. The first
     * plugin whose extension matches ignoring case wins, e.g. a listed "jpg" matches "JPG"; if two
     * plugins list the same extension, the HashMap order picks one.
     */
    public static String findMediaType(String filePath, List<String> mediaTypeFilter) {
        if (filePath == null) {
            return null;
        }

        String extension = ServiceLocator.getUrlParser().getExtension(filePath);

        MediaTypePlugin lastDefaultResolver = null;
        for (MediaTypePlugin handler : plugins.values()) {
            if (!mediaTypeFilter.contains(handler.getMediaType())) {
                continue;
            }

            // Identity test against the shared marker array; when several fallback plugins pass
            // the filter, the last one iterated is kept.
            if (handler.getSupportedExtensions() == MediaTypePlugin.extensions) {
                lastDefaultResolver = handler;
                continue;
            }

            for (String candidate : handler.getSupportedExtensions()) {
                if (candidate.equalsIgnoreCase(extension)) {
                    return handler.getMediaType();
                }
            }
        }

        // Used only when no explicit extension matched.
        return lastDefaultResolver != null ? lastDefaultResolver.getMediaType() : null;
    }

    public static File getStorageDirectory(StorageRecord item) {
        // The record's media type must belong to a registered plugin.
        return findPluginFor(item).getStorageDir();
    }

    public static String getTypeLabel(String mediaType) {
        if (mediaType == null) {
            return null;
        }

        MediaTypePlugin handler = findPlugin(mediaType);
        if (handler != null) {
            return handler.getTypeLabel();
        } else {
            return null;
        }
    }

    public static MediaTypePlugin findPlugin(String mediaType) {
        if (mediaType == null) {
            return null;
        }

        return plugins.get(mediaType);
    }

    public static MediaTypePlugin findPluginFor(StorageRecord item) {
        if (item == null) {
            return null;
        }

        return findPlugin(item.getString(item.getColumnIndex("media_type")));
    }

    public static MetadataExtractor getHandler(StorageRecord item) {
        // The plugin itself serves as the metadata extractor; null when the record's type is
        // unknown.
        return findPluginFor(item);
    }

    public static void register(MediaTypePlugin mediaTypePlugin) {
        plugins.put(mediaTypePlugin.getMediaType(), mediaTypePlugin);
    }

    private static String cannotFindMessage(String mediaType) {
        return "Cannot find plugin for type: " + mediaType;
    }

    private static ThumbnailSlots resolveView(ScreenView parent, String mediaType) {
        MediaTypePlugin plugin = findPlugin(mediaType);
        if (plugin != null) {
            return plugin.createSlots(parent);
        } else {
            // Logged under the tag "MediaTypePluginManager".
            LogUtils.error("MediaTypePluginManager", () -> cannotFindMessage(mediaType));
            return null;
        }
    }
}
