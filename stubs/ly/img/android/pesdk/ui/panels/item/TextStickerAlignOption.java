// Stand-in for the IMG.LY SDK's TextStickerAlignOption (outside code): the text option that shows
// the current text alignment.
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Paint;
import android.os.Parcel;

/**
 * In this stub, the alignment is parcelled as its Paint.Align ordinal after OptionItem's id, and
 * read back by indexing Paint.Align.values().
 */
public class TextStickerAlignOption extends TextStickerOption {

    private Paint.Align align;

    public TextStickerAlignOption(int id, Paint.Align align) {
        super(id);
        this.align = align;
    }

    protected TextStickerAlignOption(Parcel in) {
        super(in);
        align = Paint.Align.values()[in.readInt()];
    }

    public Paint.Align getAlign() {
        return align;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(align.ordinal());
    }

    public static final Creator<TextStickerAlignOption> CREATOR = new Creator<TextStickerAlignOption>() {
        @Override
        public TextStickerAlignOption createFromParcel(Parcel in) {
            return new TextStickerAlignOption(in);
        }

        @Override
        public TextStickerAlignOption[] newArray(int size) {
            return new TextStickerAlignOption[size];
        }
    };
}
