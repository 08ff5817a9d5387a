/*
 * A media source for the gallery that covers pictures and videos. Metadata extraction chooses an
 * extractor from a two-level map, keyed first by a record's media type and then by its origin; the
 * map is filled in the constructor. Records with no matching entry go to the registry's handler
 * for that record. Sorted views choose their query by view order and fall back to creation date
 * descending. buildQuery is the one query built in ascending order.
 */
package com.gallavio.android.source.media.gallery;

import android.content.res.Resources;
import android.os.Bundle;

import app.mediametadata.GalleryMetadata;
import app.mediametadata.MediaMetadata;
import app.mediametadata.MetadataExtractor;

import app.mediasource.CreationDateMediaSource;
import app.mediasource.MediaSourceQuery;
import app.mediasource.ModifiedDateMediaSource;
import mediasource.UploadDateMediaSource;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import dropbox.DropboxPicturesMetadataItemInfoFactory;
import dropbox.DropboxVideosMetadataItemInfoFactory;

import facebook.FacebookMetadataItemInfoFactory;
import facebook.FacebookMetadataPictureInfoFactory;

import instagram.InstagramMetadataItemInfoFactory;

import app.media.plugin.MediaTypePluginRegistry;

import app.screen.ScreenResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ui.SelectionMode;

import messages.MessageLookup;

/**
 * Media source for the gallery, covering pictures and videos.
 */
public class GalleryMediaSource extends AbstractMediaSource {

    /**
     * The outer key is "picture" or "video" and the inner key is an origin name. The map is
     * written only in the constructor.
     */
    private final Map<String, Map<String, MetadataExtractor>> providersByTypeAndOrigin;

    public GalleryMediaSource() {
        super(2048, "gallery");

        this.providersByTypeAndOrigin = new HashMap<>();
        Map<String, MetadataExtractor> pictureProviders = new HashMap<>();
        Map<String, MetadataExtractor> videoProviders = new HashMap<>();

        // Each extractor gets its origin object from the sync helper, looked up by the same name
        // used as its key.
        pictureProviders.put(
                "facebook",
                new FacebookMetadataItemInfoFactory(getSyncHelper().getOrigin("facebook"))
        );
        pictureProviders.put(
                "dropbox",
                new DropboxPicturesMetadataItemInfoFactory(getSyncHelper().getOrigin("dropbox"))
        );
        pictureProviders.put(
                "instagram",
                new InstagramMetadataItemInfoFactory(getSyncHelper().getOrigin("instagram"))
        );

        videoProviders.put(
                "facebook",
                new FacebookMetadataPictureInfoFactory(getSyncHelper().getOrigin("facebook"))
        );
        videoProviders.put(
                "dropbox",
                new DropboxVideosMetadataItemInfoFactory(getSyncHelper().getOrigin("dropbox"))
        );
        videoProviders.put(
                "instagram",
                new InstagramMetadataItemInfoFactory(getSyncHelper().getOrigin("instagram"))
        );

        // These keys must equal the media_type values stored in records, or extractMetadata skips
        // straight to the registry.
        providersByTypeAndOrigin.put("picture", pictureProviders);
        providersByTypeAndOrigin.put("video", videoProviders);
    }

    @Override
    public String getMediaTypeName() {
        return getFilePath(MediaTypePluginRegistry.findPlugin("picture").getStorageDir());
    }

    @Override
    protected long getDefaultLastSync() {
        return customization.getUploadMaxFileSize();
    }

    @Override
    public Vector<String> getOrigins() {
        // Builds a new Vector on each call, so a caller can change it without affecting other
        // callers.
        Vector<String> supportedOrigins = new Vector<>();
        supportedOrigins.add("facebook");
        supportedOrigins.add("dropbox");
        supportedOrigins.add("instagram");
        return supportedOrigins;
    }

    @Override
    public Vector<String> getMediaTypes() {
        Vector<String> supportedPaths = new Vector<>();
        supportedPaths.add("picture");
        supportedPaths.add("video");
        return supportedPaths;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean supportsSorting() {
        return true;
    }

    @Override
    public boolean isRefreshing() {
        return true;
    }

    @Override
    public String getLabelType() {
        return "gallery";
    }

    @Override
    public String getSourceFilter() {
        //the cursor used by gallery media source
        //is ordered by creation date
        return "creationdate";
    }

    @Override
    public ScreenResult getSettings() {
        return new GalleryChronologicalView();
    }

    @Override
    public ScreenResult getRootFolder() {
        return new SelectiveUploadGalleryFragment();
    }

    @Override
    public MediaSourceQuery createSortedView(Table table, ThumbnailsGridViewController.ViewOrder viewOrder) {
        // A null order becomes DEFAULT. DEFAULT has no case of its own, so it reaches the default
        // branch: creation date, descending.
        if (viewOrder == null) {
            viewOrder = ThumbnailsGridViewController.ViewOrder.DEFAULT;
        }
        switch (viewOrder) {
            case BY_CREATION_DATE:
                return CreationDateMediaSource.createDescending(table, this, controller);
            case BY_MODIFICATION_DATE:
                return new ModifiedDateMediaSource(table, this, controller);
            case BY_UPLOAD_DATE:
                return new UploadDateMediaSource(table, this, controller);
            default:
                return CreationDateMediaSource.createDescending(table, this, controller);
        }
    }

    @Override
    public MediaSourceQuery buildQuery(Table table) {
        // Ascending, unlike createCursor and createSortedView, which build creation-date queries
        // in descending order.
        return CreationDateMediaSource.createAscending(table, this, controller);
    }

    @Override
    public SelectionMode getTransport() {
        // Arguments for the labels fragment
        Bundle extras = new Bundle();
        // The fragment gets its whole setup from this bundle: plugin id, two label origins,
        // provider type, grid layout and a minimum cell size.
        extras.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());

        // Using the labels fragment
        LabelsFragment source = new LabelsFragment();

        extras.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[] {Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        extras.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        extras.putString("EXTRA_LAYOUT_TYPE", "GRID");
        Resources resources = getContext().getResources();
        // The minimum cell size is read in pixels from a dimension resource, so it follows the
        // device's density.
        int cellSize = resources.getDimensionPixelSize(R.dimen.common_preview_pixel_width);
        extras.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", cellSize);

        source.setArguments(extras);
        return source;
    }

    /**
     * Creates the metadata used by this source
     *
     * @return the gallery metadata
     */
    @Override
    protected MediaMetadata createCache() {
        return new GalleryMetadata();
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    public boolean supportsThumbnails() {
        return true;
    }

    @Override
    public String getPath() {
        return "picture";
    }

    @Override
    public void initialize(Controller controller) {
        super.initialize(controller);
        getConfig().loadConfig(null);
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public String[] getSyncModes() {
        // These names are the same as the keys returned by getExtras.
        return new String[] {"_id", "media_type", "thumbnail_aspect_ratio"};
    }

    @Override
    public MediaSourceQuery createCursor(Table table) {
        return CreationDateMediaSource.createDescending(table, this, controller);
    }

    public boolean supportsLabels() {
        return true;
    }

    public boolean supportsSharing() {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public Map<String, String> getExtras() {
        Map<String, String> extras = new HashMap<>();
        // Each value is a column expression; the id column is renamed to _id, the column name that
        // Android cursor adapters conventionally use as the row id.
        extras.put("_id", "id AS _id");
        extras.put("media_type", "media_type");
        extras.put("thumbnail_aspect_ratio", "thumbnail_aspect_ratio");

        return extras;
    }

    @Override
    public List<MetadataExtractor.ColumnDef> extractMetadata(StorageRecord record, String url, MessageLookup messages) {
        int mediaTypeIdx = record.getColumnIndex("media_type");
        // A media type with no entry in the map skips the origin lookup and goes to the registry
        // handler.
        String mediaType = record.getString(mediaTypeIdx);

        if (providersByTypeAndOrigin.containsKey(mediaType)) {
            String origin = null;
            // The origin column may be absent from the selected fields; the exception is swallowed
            // and origin stays null.
            try {
                int originIdx = record.getColumnIndex("origin");
                origin = record.getString(originIdx);
            } catch (Exception e) {
                // Origin did not exist in the selected fields
            }

            // A null or empty origin, or an origin with no extractor for this media type, falls
            // through to the registry handler.
            if (StringUtils.isNotEmpty(origin))  {
                MetadataExtractor extractor = providersByTypeAndOrigin.get(mediaType).get(origin);
                if (extractor != null) {
                    return extractor.extractMetadata(record, url, messages);
                }
            }
        }

        return MediaTypePluginRegistry.getHandler(record).extractMetadata(record, url, messages);
    }
}
