// Stand-in for the IMG.LY SDK's TextStickerConfig (outside code): the text, alignment, font and
// colours of a text sticker. The font's typeface is loaded by FontAsset.
package ly.img.android.pesdk.backend.model.config;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStickerConfig implements Cloneable {

    private final String text;
    private final Paint.Align align;
    private final FontAsset font;
    private final int color;
    private final int backgroundColor;

    public TextStickerConfig(String text, Paint.Align align, FontAsset font, int color, int backgroundColor) {
        this.text = text;
        this.align = align;
        this.font = font;
        this.color = color;
        this.backgroundColor = backgroundColor;
    }

    public String getText() {
        return text;
    }

    public Paint.Align getAlign() {
        return align;
    }

    public FontAsset getFont() {
        return font;
    }

    public int getColor() {
        return color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @return the font's typeface, or the default one while there is no font
     */
    public Typeface getTypeface() {
        Typeface typeface = font != null ? font.getTypeface() : null;
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /**
     * Loads the font's typeface (call off the main thread).
     */
    public void preloadFont() {
        getTypeface();
    }

    @Override
    public TextStickerConfig clone() {
        try {
            return (TextStickerConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
