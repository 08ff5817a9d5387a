// Stand-in for the IMG.LY SDK's TextStickerColorOption (outside code): a text option that shows a colour.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

/**
 * In this stub, the colour int is parcelled after OptionItem's id and read back in the same order.
 */
public class TextStickerColorOption extends TextStickerOption {

    private int color;

    public TextStickerColorOption(int id, int color) {
        super(id);
        this.color = color;
    }

    protected TextStickerColorOption(Parcel in) {
        super(in);
        color = in.readInt();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(color);
    }

    public static final Creator<TextStickerColorOption> CREATOR = new Creator<TextStickerColorOption>() {
        @Override
        public TextStickerColorOption createFromParcel(Parcel in) {
            return new TextStickerColorOption(in);
        }

        @Override
        public TextStickerColorOption[] newArray(int size) {
            return new TextStickerColorOption[size];
        }
    };
}
