// Stand-in for the PhotoEditor SDK's overlay tool settings (outside code): holds the overlay items
// the overlay tool offers.
package ly.img.android.pesdk.ui.model.state;

import java.util.List;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

public class UiConfigOverlay extends ImglySettings {

    private final DataSourceIdItemList<AbstractIdItem> overlayList = new DataSourceIdItemList<>();

    /**
     * Replaces the offered overlays with the given items, in their order.
     */
    public void setOverlayList(List<? extends AbstractIdItem> items) {
        overlayList.set(items);
    }
}
