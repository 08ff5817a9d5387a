/*
 * Variant of the Facebook info factory that lists name and origin, then duration, posting date,
 * publisher and album, but those four only when the store has a Facebook record for the item.
 * Compared with the parent, it drops the geolocation and resolution rows and adds duration, which
 * is read from the item record rather than the Facebook one.
 */
package facebook;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

import messages.MessageLookup;

import origin.OriginStore;

public class FacebookMetadataPictureInfoFactory extends FacebookMetadataItemInfoFactory {
    public FacebookMetadataPictureInfoFactory(OriginStore store){
        super(store);
    }

    @Override
    public List<ColumnDef> extractMetadata(StorageRecord vid,
                                           String k,
                                           MessageLookup localization) {
        List<ColumnDef> v = new ArrayList<ColumnDef>();
        TupleUtils.addNameInfo(vid, v, localization);
        TupleUtils.addOriginInfo(vid, v, localization);
        Long localItemId = (Long) vid.getKey();

        StorageRecord fmds = store.findItem(localItemId);
        if (fmds != null) {
            // Duration comes from vid, yet it is still added only when a Facebook record exists.
            TupleUtils.addDurationInfo(vid, v, localization);
            addDateInfo(fmds, v, localization);
            addPublisherInfo(fmds, v, localization);
            addAlbumInfo(fmds, v, localization);
        }
        return v;
    }
}
