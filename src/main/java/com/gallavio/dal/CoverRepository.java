/*
 * Declares reading and saving a Cover by numeric id, plus a deprecated read from a StorageRecord.
 */
package com.gallavio.dal;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.label.model.Cover;

public interface CoverRepository {

    Cover getCover(long id);

    void saveCover(long id, Cover cover);

    @Deprecated
    Cover getCoverFromCursor(StorageRecord record);
}
