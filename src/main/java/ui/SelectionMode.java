package ui;

import com.gallavio.client.storage.RecordCursor;

/**
 * Toggles selectability. isSelectionMode reports the state, and setStorage supplies the RecordCursor.
 */
public interface SelectionMode {

        void setPlaceholderVisible(boolean visible);

        boolean isSelectionMode();

        void setStorage(RecordCursor storage);

}
