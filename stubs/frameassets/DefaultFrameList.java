// Stand-in for the PhotoEditor SDK's default frame asset pack (outside code, not served): the pack's bundled
// art can't be had, so its list holds no items and the editor offers only what the app adds.
package frameassets;

import java.util.ArrayList;

import ly.img.android.pesdk.ui.panels.item.FrameItem;

public class DefaultFrameList {

    public static ArrayList<FrameItem> create() {
        return new ArrayList<>();
    }
}
