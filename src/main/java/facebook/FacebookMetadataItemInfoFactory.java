/*
 * Builds the list of labelled info rows shown for an item. General rows from TupleUtils for name,
 * origin and geolocation come first, then Facebook rows for resolution, posting date, publisher
 * and album read from the OriginStore record that belongs to the item. That record is found by the
 * item's key, so Facebook rows appear only when the store holds a matching record. Each Facebook
 * helper catches and logs its own failures, so one bad column drops only its own row. The helpers
 * are protected so a subclass can assemble a different set.
 */
package facebook;

import app.mediametadata.MetadataExtractor;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

import messages.MessageLookup;

import origin.OriginStore;

public class FacebookMetadataItemInfoFactory implements MetadataExtractor {

    protected final OriginStore store;

    public FacebookMetadataItemInfoFactory(OriginStore store) {
        this.store = store;
    }

    @Override
    public List<ColumnDef> extractMetadata(StorageRecord vid,
                                           String k,
                                           MessageLookup localization) {
        List<ColumnDef> info = new ArrayList<>();

        TupleUtils.addNameInfo(vid, info, localization);
        TupleUtils.addOriginInfo(vid, info, localization);
        TupleUtils.addGeolocationInfo(vid,info,localization, k);
        // The key is cast to Long to match the id that findItem takes.
        Long localItemId = (Long) vid.getKey();
        StorageRecord fmds = store.findItem(localItemId);
        // With no Facebook record, only the general rows are returned.
        if (fmds != null) {
            addResolutionInfo(fmds, info, localization);
            addDateInfo(fmds, info, localization);
            addPublisherInfo(fmds, info, localization);
            addAlbumInfo(fmds, info, localization);
        }
        return info;
    }

    protected void addAlbumInfo(StorageRecord fmds, List<ColumnDef> info, MessageLookup localization) {
        try {
            String album = fmds.getString(fmds.getColumnIndex("facebook_album"));
            // A null album adds no row; the label comes from localization, while the value is
            // shown as stored.
            if (album != null) {
                String l = localization.getString("open_item_info_facebook_album");
                info.add(new ColumnDef("facebook_album", l, album));
            }
        } catch (Exception e) {
            LogUtils.error("FacebookMetadataItemInfoFactory", "Failed to add facebook album info", e);
        }
    }

    protected void addDateInfo(StorageRecord fmds, List<ColumnDef> list, MessageLookup localization) {
        try {
            Long postingDate = fmds.getLongOrNull(fmds.getColumnIndex("facebook_posting_date"));
            // Missing, zero or negative dates are skipped; any other date is formatted as a short
            // date.
            if (postingDate != null && postingDate > 0) {
                String l = localization.getString("open_item_info_facebook_date");
                String formattedDate = localization.formatShortDate(postingDate);
                list.add(new ColumnDef("facebook_posting_date", l, formattedDate));
            }
        } catch (Exception e) {
            LogUtils.error("FacebookMetadataItemInfoFactory", "Failed to add facebook date info", e);
        }
    }

    protected void addPublisherInfo(StorageRecord fmds, List<ColumnDef> list, MessageLookup localization) {
        try {
            String publisher = fmds.getString(fmds.getColumnIndex("facebook_publisher"));
            if (publisher != null) {
                String l = localization.getString("open_item_info_facebook_publisher");
                list.add(new ColumnDef("facebook_publisher", l, publisher));
            }
        } catch (Exception e) {
            LogUtils.error("FacebookMetadataItemInfoFactory", "Failed to add facebook publisher info", e);
        }
    }

    protected void addResolutionInfo(StorageRecord fmds, List<ColumnDef> list, MessageLookup localization) {
        try {
            Long width = fmds.getLongOrNull(fmds.getColumnIndex("facebook_width"));
            Long height = fmds.getLongOrNull(fmds.getColumnIndex("facebook_height"));
            // Both dimensions must be present and positive. Example: width 640 and height 480
            // replace ${W} and ${H} in the localized template with 640 and 480.
            if (width != null && height != null && height > 0 && width > 0) {
                String picBounds = localization.getString("open_picture_actual_size_value");
                picBounds = StringUtils.replaceAll(picBounds, "${W}", width.toString());
                picBounds = StringUtils.replaceAll(picBounds, "${H}", height.toString());
                // The row is keyed by the width column name, though its value shows both
                // dimensions.
                ColumnDef x = new ColumnDef("facebook_width", localization.getString("open_picture_actual_size"), picBounds);
                list.add(x);
            }
        } catch (Exception e) {
            LogUtils.error("FacebookMetadataItemInfoFactory", "Failed to add resolution info", e);
        }
    }

}
