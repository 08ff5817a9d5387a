// Stand-in for the IMG.LY SDK's TextStickerOption (outside code): an option of the text tool, known by its number id.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import itemresources.OptionViewTypes;

public class TextStickerOption extends OptionItem {

    public TextStickerOption(int id) {
        super(id);
    }

    protected TextStickerOption(Parcel in) {
        super(in);
    }

    @Override
    public int getOptionType() {
        return OptionViewTypes.QUICK_OPTION_ITEM;
    }

    public static final Creator<TextStickerOption> CREATOR = new Creator<TextStickerOption>() {
        @Override
        public TextStickerOption createFromParcel(Parcel in) {
            return new TextStickerOption(in);
        }

        @Override
        public TextStickerOption[] newArray(int size) {
            return new TextStickerOption[size];
        }
    };
}
