// Stand-in for the IMG.LY SDK's FontPreviewItem (outside code): the preview entry of one font in
// the text tool, with the id of its font.
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Typeface;

public class FontPreviewItem extends AbstractIdItem {

    private final transient Typeface typeface;

    public FontPreviewItem(String fontId, Typeface typeface) {
        super(fontId);
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
