// Stand-in for the IMG.LY SDK's FontItem (outside code): a font of the text tool, known by its id.
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Typeface;

public class FontItem extends AbstractIdItem {

    private final transient Typeface typeface;

    public FontItem(String id, String name, Typeface typeface) {
        super(id, name, null);
        this.typeface = typeface;
    }

    /**
     * @return the font of this item
     */
    public Typeface getDataSource() {
        return typeface;
    }
}
