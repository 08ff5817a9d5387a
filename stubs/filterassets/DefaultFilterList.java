// Stand-in for the PhotoEditor SDK's default filter asset pack (outside code, not served): the pack's bundled
// art can't be had, so its list holds no items and the editor offers only what the app adds.
package filterassets;

import java.util.ArrayList;

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;

public class DefaultFilterList {

    public static ArrayList<AbstractIdItem> create() {
        return new ArrayList<>();
    }
}
