// Stand-in for the IMG.LY SDK's StickerColorOption (outside code): a sticker option that shows a colour.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

/**
 * In this stub, the colour int is parcelled after OptionItem's id and read back in the same order.
 */
public class StickerColorOption extends StickerOption {

    private int color;

    public StickerColorOption(int id, int color) {
        super(id);
        this.color = color;
    }

    protected StickerColorOption(Parcel in) {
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

    public static final Creator<StickerColorOption> CREATOR = new Creator<StickerColorOption>() {
        @Override
        public StickerColorOption createFromParcel(Parcel in) {
            return new StickerColorOption(in);
        }

        @Override
        public StickerColorOption[] newArray(int size) {
            return new StickerColorOption[size];
        }
    };
}
