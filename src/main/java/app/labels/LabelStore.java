/*
 * Looks up stored media records, either as a cursor over the items carrying a label or as one
 * record by id.
 */
package app.labels;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;

public interface LabelStore {
    RecordCursor queryItems(Label label);

    StorageRecord itemById(Long id, RefreshablePlugin session);
}
