// Stand-in for the IMG.LY SDK's FocusOption (outside code): a focus mode of the focus tool, by number.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import itemresources.OptionViewTypes;

public class FocusOption extends OptionItem {

    public FocusOption(int id) {
        super(id);
    }

    protected FocusOption(Parcel in) {
        super(in);
    }

    @Override
    public int getOptionType() {
        return OptionViewTypes.QUICK_OPTION_ITEM;
    }

    public static final Creator<FocusOption> CREATOR = new Creator<FocusOption>() {
        @Override
        public FocusOption createFromParcel(Parcel in) {
            return new FocusOption(in);
        }

        @Override
        public FocusOption[] newArray(int size) {
            return new FocusOption[size];
        }
    };
}
