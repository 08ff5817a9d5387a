// Stand-in for the IMG.LY SDK's TransformSettings (outside code): the crop, aspect, rotation and
// flip of the picture.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class TransformSettings extends ImglySettings {
    private CropAspectAsset aspect;
    /** The crop, in image coordinates; the whole (unit) picture until a crop is set. */
    private final MultiRect cropRect = MultiRect.obtainPermanentWith(0F, 0F, 1F, 1F);
    /** The fine rotation of the crop, in degrees. */
    private float rotation = 0F;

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

    /**
     * @return rect, set to the crop rect
     */
    public MultiRect getTransformRect(MultiRect rect) {
        rect.set(cropRect);
        return rect;
    }

    /**
     * @return a new rect holding the crop rect; the caller recycles it
     */
    public MultiRect obtainCropRect() {
        return getTransformRect(MultiRect.obtain());
    }

    /**
     * @return a new rect holding the crop rect mapped by the given transformation; the caller recycles it
     */
    public MultiRect obtainTransformedCropRect(Transformation transformation) {
        return getTransformedRect(MultiRect.obtain(), transformation);
    }

    public void updateCropRect(MultiRect rect) {
        cropRect.set(rect);
        notifyEvent("TransformSettings.CROP_RECT");
    }

    public float getRotation() {
        return rotation;
    }

    public void updateRotation(float rotation) {
        this.rotation = rotation;
        notifyEvent("TransformSettings.ROTATION");
    }

    /**
     * @return a new rect holding the whole picture; the caller recycles it
     */
    public MultiRect obtainImageRect() {
        return MultiRect.obtainWith(0F, 0F, 1F, 1F);
    }

    /**
     * @return a new rect holding the crop rect; the caller recycles it
     */
    public MultiRect obtainTransformRect() {
        return getTransformRect(MultiRect.obtain());
    }

    /**
     * @return a new transformation of the picture (no rotation or flip is kept here); the caller recycles it
     */
    public Transformation obtainTransformation() {
        return Transformation.obtain();
    }

    /**
     * @return rect, set to the crop rect mapped by the given transformation
     */
    public MultiRect getTransformedRect(MultiRect rect, Transformation transformation) {
        getTransformRect(rect);
        transformation.mapRect(rect);
        return rect;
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
