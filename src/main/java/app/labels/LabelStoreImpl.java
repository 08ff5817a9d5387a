/*
 * Reads records from a session's active table: label queries open a cursor on the held session,
 * while id lookups use the session passed in.
 */
package app.labels;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;

import java.io.IOException;

public class LabelStoreImpl implements LabelStore {
    private final RefreshablePlugin session;

    public LabelStoreImpl(RefreshablePlugin session) {
        this.session = session;
    }

    @Override
    public RecordCursor queryItems(Label label) {
        try {
            // Only the label criterion is set, and an IOException yields null, so callers must
            // handle a null cursor.
            return session.createCursor(session.getActiveTable()).query(null, null, null, label, null, null, null, null);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public StorageRecord itemById(Long id, RefreshablePlugin session) {
        return MediaMetadataUtils.getItemByKey(id, session.getActiveTable());
    }
}
