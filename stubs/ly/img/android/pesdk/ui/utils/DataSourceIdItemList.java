// Stand-in for the IMG.LY SDK's DataSourceIdItemList (outside code): an editor list of items that
// are found by their asset id.
package ly.img.android.pesdk.ui.utils;

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.utils.DataSourceArrayList;

public class DataSourceIdItemList<T extends AbstractIdItem> extends DataSourceArrayList<T> {

    /**
     * @return the first item with that id, or null
     */
    public T findById(String id) {
        for (T item : this) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
