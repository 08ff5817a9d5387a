// Stand-in for the IMG.LY SDK's StickerOption (outside code): an option of the sticker tool, known by its number id.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import itemresources.OptionViewTypes;

public class StickerOption extends OptionItem {

    public StickerOption(int id) {
        super(id);
    }

    protected StickerOption(Parcel in) {
        super(in);
    }

    @Override
    public int getOptionType() {
        return OptionViewTypes.QUICK_OPTION_ITEM;
    }

    public static final Creator<StickerOption> CREATOR = new Creator<StickerOption>() {
        @Override
        public StickerOption createFromParcel(Parcel in) {
            return new StickerOption(in);
        }

        @Override
        public StickerOption[] newArray(int size) {
            return new StickerOption[size];
        }
    };
}
