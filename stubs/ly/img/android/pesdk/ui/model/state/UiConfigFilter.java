// Stand-in for the PhotoEditor SDK's filter tool settings (outside code): holds the filter items
// the filter tool offers.
package ly.img.android.pesdk.ui.model.state;

import java.util.List;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

public class UiConfigFilter extends ImglySettings {

    private final DataSourceIdItemList<AbstractIdItem> filterList = new DataSourceIdItemList<>();

    /**
     * Replaces the offered filters with the given items, in their order.
     */
    public void setFilterList(List<? extends AbstractIdItem> items) {
        filterList.set(items);
    }
}
