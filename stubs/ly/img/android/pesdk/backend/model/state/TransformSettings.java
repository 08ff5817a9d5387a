// Stand-in for the IMG.LY SDK's TransformSettings (outside code): the crop, aspect, rotation and
// flip of the picture.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import ly.img.android.Feature;

import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class TransformSettings extends ImglySettings {
    private CropAspectAsset aspect;
    /** The crop, in image coordinates; the whole (unit) picture until a crop is set. */
    private final MultiRect cropRect = MultiRect.obtainPermanentWith(0F, 0F, 1F, 1F);
    /** The fine rotation of the crop, in degrees. */
    private float rotation = 0F;
    /** The orientation of the picture in degrees (90° steps), turned before the fine rotation. */
    private int cropRotation = 0;
    /** True while the picture is flipped horizontally. */
    private boolean cropFlipped = false;
    /** True while the transform tool shows the crop of the picture. */
    private boolean cropMode = false;
    /** The size the export scales the crop to; AUTO: the crop's own size. */
    private ImageSize outputSize = ImageSize.AUTO;

    public TransformSettings() {
        super();
    }

    protected TransformSettings(Parcel in) {
        super(in);
        aspect = in.readParcelable(CropAspectAsset.class.getClassLoader());
    }

    /**
     * @return the chosen crop aspect, or the free aspect while none was chosen
     */
    public CropAspectAsset getAspect() {
        return aspect != null ? aspect : CropAspectAsset.FREE;
    }

    public void setAspect(CropAspectAsset aspect) {
        if (!allowsEditing()) {
            return;
        }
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

    /**
     * @return a new rect holding the crop rect mapped by the given transformation (the text layer's name)
     */
    public MultiRect obtainCropRect(Transformation transformation) {
        return obtainTransformedCropRect(transformation);
    }

    /** The same under the name the transformed-texture layer calls. */
    public MultiRect getCropRect(Transformation transformation) {
        return obtainCropRect(transformation);
    }

    public boolean isHorizontalFlipped() {
        return cropFlipped;
    }

    /**
     * @return true while the crop sets itself up (no aspect was chosen yet)
     */
    public boolean doesAutoInit() {
        return aspect == null;
    }

    public void setCropAspect(CropAspectAsset aspect) {
        setAspect(aspect);
    }

    /**
     * @param imageAspect the aspect ratio (width / height) of the picture
     * @return the crop rect, relative to the picture
     */
    public RelativeRectFast getRelativeCropRect(double imageAspect) {
        return new RelativeRectFast(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, imageAspect);
    }

    /**
     * Sets the crop to the given rect, relative to the picture.
     */
    public void setCropRect(RelativeRectFast rect) {
        if (!allowsEditing()) {
            return;
        }
        MultiRect crop = MultiRect.obtainWith((float) rect.getLeft(), (float) rect.getTop(), (float) rect.getRight(), (float) rect.getBottom());
        updateCropRect(crop);
        crop.recycle();
    }

    /**
     * Takes the size of the loaded picture: a chosen fixed aspect is fitted into it, centred.
     */
    public void applySourceInfo(LoadState loadState) {
        ly.img.android.pesdk.backend.model.ImageSize size = loadState.getImageSize();
        if (aspect == null || aspect.isFreeAspect() || size.isEmpty()) {
            return;
        }
        // > 1: the aspect is wider than the picture, so the crop keeps the whole width
        float ratio = aspect.getAspectRatio().floatValue() * size.height / size.width;
        float width = ratio > 1F ? 1F : ratio;
        float height = ratio > 1F ? 1F / ratio : 1F;
        MultiRect crop = MultiRect.obtainWith((1F - width) / 2F, (1F - height) / 2F, (1F + width) / 2F, (1F + height) / 2F);
        updateCropRect(crop);
        crop.recycle();
    }

    public void updateCropRect(MultiRect rect) {
        if (!allowsEditing()) {
            return;
        }
        cropRect.set(rect);
        notifyEvent("TransformSettings.CROP_RECT");
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        if (!allowsEditing()) {
            return;
        }
        updateRotation(rotation);
    }

    public int getCropRotation() {
        return cropRotation;
    }

    public void setCropRotation(int cropRotation) {
        if (!allowsEditing()) {
            return;
        }
        this.cropRotation = cropRotation;
        notifyEvent("TransformSettings.ORIENTATION");
    }

    /**
     * @return the whole rotation of the picture in degrees: its orientation plus the fine rotation
     */
    public float getTotalRotation() {
        return cropRotation + rotation;
    }

    public boolean isCropFlipped() {
        return cropFlipped;
    }

    public void setCropFlipped(boolean cropFlipped) {
        if (!allowsEditing()) {
            return;
        }
        this.cropFlipped = cropFlipped;
        notifyEvent("TransformSettings.ORIENTATION");
    }

    /**
     * The transform tool's edits need the TRANSFORM feature of the licence.
     */
    @Override
    public boolean isFeatureEnabled() {
        return hasFeature(Feature.TRANSFORM);
    }

    /** The fine rotation under the names the transform tool uses. */
    public float getRotationAngle() {
        return getRotation();
    }

    public void setRotationAngle(float angle) {
        if (allowsEditing()) {
            setRotation(angle);
        }
    }

    public boolean isFlipped() {
        return isCropFlipped();
    }

    /**
     * @param cropMode true while the transform tool shows the crop of the picture
     */
    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
    }

    /**
     * The crop starts over: the whole picture, unturned, unflipped.
     */
    public void resetCrop() {
        if (!allowsEditing()) {
            return;
        }
        MultiRect whole = obtainImageRect();
        updateCropRect(whole);
        whole.recycle();
        updateRotation(0F);
        setCropRotation(0);
        if (cropFlipped) {
            performEndAction();
        }
    }

    /**
     * The transform tool's first button: turns the picture by 90 degrees to the left.
     */
    public void performStartAction() {
        if (allowsEditing()) {
            setCropRotation((cropRotation + 270) % 360);
        }
    }

    /**
     * The transform tool's second button: flips the picture horizontally.
     */
    public void performEndAction() {
        if (allowsEditing()) {
            setCropFlipped(!cropFlipped);
            notifyEvent("TransformSettings.HORIZONTAL_FLIP");
        }
    }

    public void updateRotation(float rotation) {
        if (!allowsEditing()) {
            return;
        }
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

    public ImageSize getOutputSize() {
        return outputSize;
    }

    /**
     * @return a new transformation of the crop (no rotation or flip is kept here); the caller recycles it
     */
    public Transformation getCropMatrix() {
        return obtainTransformation();
    }
}
