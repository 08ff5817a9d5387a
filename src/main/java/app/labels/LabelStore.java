package app.labels;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.StorageRecord;

public interface LabelStore {
    Cursor2 queryItems(Label label);

    /**
     * Looks up a single record by id within the given session.
     */
    StorageRecord itemById(Long id, RefreshablePlugin session);
}
