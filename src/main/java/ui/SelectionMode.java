package ui;

import com.gallavio.client.storage.RecordCursor;

/**
 * Shows or hides the loading placeholder. isSelectionMode reports whether the screen is a label
 * picker, and setStorage supplies the RecordCursor.
 */
public interface SelectionMode {

        void setPlaceholderVisible(boolean visible);

        boolean isSelectionMode();

        void setStorage(RecordCursor storage);

}
