package ui;

import com.gallavio.client.storage.Cursor2;

/**
 * Toggles selectability. isSelectionMode reports the state, and setStorage supplies the Cursor2.
 */
public interface SelectionMode {

        void setSelectable(boolean selectable);

        boolean isSelectionMode();

        void setStorage(Cursor2 storage);

}
