// Stand-in for the IMG.LY SDK's TransformSettings (outside code): the crop, aspect, rotation and
// flip of the picture.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class TransformSettings extends ImglySettings {
    private CropAspectAsset aspect;

    public TransformSettings() {
        super();
    }

    protected TransformSettings(Parcel in) {
        super(in);
        aspect = in.readParcelable(CropAspectAsset.class.getClassLoader());
    }

    public CropAspectAsset getAspect() {
        return aspect;
    }

    public void setAspect(CropAspectAsset aspect) {
        this.aspect = aspect;
        notifyEvent("TransformSettings.ASPECT");
    }

    /**
     * @return true while no crop aspect was chosen for the picture
     */
    public boolean isCropUnmatched() {
        return aspect == null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(aspect, flags);
    }

    public static final Creator<TransformSettings> CREATOR = new Creator<TransformSettings>() {
        @Override
        public TransformSettings createFromParcel(Parcel in) {
            return new TransformSettings(in);
        }

        @Override
        public TransformSettings[] newArray(int size) {
            return new TransformSettings[size];
        }
    };
}
