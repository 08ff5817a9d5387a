/*
 * Contract for querying media items: two query methods that return a RecordCursor, the ordering in
 * use, and close to release the source.
 */
package app.mediasource;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;

import java.io.IOException;
import java.util.Map;

import services.ExternalService;

/**
 * Interface of a media source that can be queried for items.
 *
 */
public interface MediaSourceQuery {

    /**
     * Can be null, because MusicMediaSource passes null as its ordering.
     */
    public MediaOrderingCriterion getOrdering();

    /**
     * BaseMediaSource implements this by calling queryFiltered with every extra filter off.
     */
    public RecordCursor query(String[] projection, Map<String, String> projectionMap, String path, Label label, FolderInfo folder, ExternalService service, String sortCriteria, String mediaType) throws IOException;

    public RecordCursor queryFiltered(String[] projection, Map<String, String> projectionMap, String path, Label label, FolderInfo folder, ExternalService service, String sortCriteria, String mediaType, String tag, boolean isFavourite, String artist, boolean isExported, String artist_attr, boolean isOnDeviceOnly, DateRange dateRange, boolean is_uploaded) throws IOException;

    public void close() throws IOException;
}
