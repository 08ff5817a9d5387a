// Stand-in for the IMG.LY SDK's FrameOption (outside code): an option of the frame tool.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import itemresources.OptionViewTypes;
import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * In this stub, it adds no state, and every instance reports the quick option view type.
 */
public class FrameOption extends OptionItem {

    public FrameOption(int id, int name, ImageSource icon) {
        super(id, name, icon);
    }

    protected FrameOption(Parcel in) {
        super(in);
    }

    @Override
    public int getOptionType() {
        return OptionViewTypes.QUICK_OPTION_ITEM;
    }

    public static final Creator<FrameOption> CREATOR = new Creator<FrameOption>() {
        @Override
        public FrameOption createFromParcel(Parcel in) {
            return new FrameOption(in);
        }

        @Override
        public FrameOption[] newArray(int size) {
            return new FrameOption[size];
        }
    };
}
