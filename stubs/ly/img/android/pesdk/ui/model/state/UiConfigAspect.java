// Stand-in for the IMG.LY SDK's UiConfigAspect (outside code): when the editor opens the crop tool
// by itself.
package ly.img.android.pesdk.ui.model.state;

import android.os.Parcel;

import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

public class UiConfigAspect extends ImglySettings {

    public enum ForceCrop {
        SHOW_TOOL_NEVER,
        SHOW_TOOL_WHEN_CROP_UNMATCHED,
        SHOW_TOOL_ALWAYS
    }

    private ForceCrop forceCrop = ForceCrop.SHOW_TOOL_NEVER;
    /** The entries of the crop tool's aspect list (none until the app sets some). */
    private final DataSourceIdItemList<AbstractIdItem> aspectList = new DataSourceIdItemList<>();

    public UiConfigAspect() {
        super();
    }

    protected UiConfigAspect(Parcel in) {
        super(in);
        forceCrop = ForceCrop.values()[in.readInt()];
    }

    public DataSourceIdItemList<AbstractIdItem> getAspectList() {
        return aspectList;
    }

    public ForceCrop getForceCrop() {
        return forceCrop;
    }

    public void setForceCrop(ForceCrop forceCrop) {
        this.forceCrop = forceCrop;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(forceCrop.ordinal());
    }

    public static final Creator<UiConfigAspect> CREATOR = new Creator<UiConfigAspect>() {
        @Override
        public UiConfigAspect createFromParcel(Parcel in) {
            return new UiConfigAspect(in);
        }

        @Override
        public UiConfigAspect[] newArray(int size) {
            return new UiConfigAspect[size];
        }
    };
}
