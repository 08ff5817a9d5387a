// Stand-in for the IMG.LY SDK's TextStickerQuickOption (outside code): a quick option of the text tool, known by its number id.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import itemresources.OptionViewTypes;

public class TextStickerQuickOption extends OptionItem {

    public TextStickerQuickOption(int id) {
        super(id);
    }

    protected TextStickerQuickOption(Parcel in) {
        super(in);
    }

    @Override
    public int getOptionType() {
        return OptionViewTypes.QUICK_OPTION_ITEM;
    }

    public static final Creator<TextStickerQuickOption> CREATOR = new Creator<TextStickerQuickOption>() {
        @Override
        public TextStickerQuickOption createFromParcel(Parcel in) {
            return new TextStickerQuickOption(in);
        }

        @Override
        public TextStickerQuickOption[] newArray(int size) {
            return new TextStickerQuickOption[size];
        }
    };
}
