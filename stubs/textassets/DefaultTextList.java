// Stand-in for the PhotoEditor SDK's default font asset pack (outside code, not served): the pack's bundled
// art can't be had, so its list holds no items and the editor offers only what the app adds.
package textassets;

import java.util.ArrayList;

import ly.img.android.pesdk.ui.panels.item.FontItem;

public class DefaultTextList {

    public static ArrayList<FontItem> create() {
        return new ArrayList<>();
    }
}
