package ly.img.android.pesdk.backend.model.config;

import android.graphics.Rect;
import android.os.Parcel;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.backend.model.chunk.RectRecycler;
import ly.img.android.pesdk.utils.NumberUtils;

/**
 * A frame asset holds multiple logic elements for a frame
 */
@SuppressWarnings("unused")
public class FrameAsset extends AbstractAsset {
    /**
     * Largest absolute difference between aspect ratios that matchesAspect still accepts.
     */
    public static float tolerance = .001f;

    private final ImageSource overlaySource;
    private final ImageSource frameSource;
    private final CropAspectAsset aspectAsset;
    private final boolean placeholder;
    private final int uniqueId;
    private final float scale;
    private final boolean flipped;

    private CustomPatchFrameAsset patchFrame = null;
    private Rect bounds = null;
    private Rect imageBounds = null;

    /**
     * The frame asset used for no frame
     */
    public static final FrameAsset NONE = new FrameAsset("imgly_frame_none", null, 1f);

    public static final Creator<FrameAsset> CREATOR = new Creator<FrameAsset>() {
        @Override
        public FrameAsset createFromParcel(Parcel source) {
            return new FrameAsset(source);
        }

        @Override
        public FrameAsset[] newArray(int size) {
            return new FrameAsset[size];
        }
    };

    /**
     * This constructor leaves the sources, the aspect and the bounds null. Only the Parcel
     * constructor can restore them.
     */
    private FrameAsset(String assetId, CustomPatchFrameAsset patchFrame, float scale, boolean flipped, int uniqueId) {
        super(assetId);
        frameSource = null;
        overlaySource = null;
        bounds = null;
        aspectAsset = null;
        this.patchFrame = patchFrame;
        this.flipped = flipped;
        this.scale = scale;
        this.placeholder = false;
        this.uniqueId = uniqueId;
    }

    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return FrameAsset.class;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        FrameAsset asset = (FrameAsset) obj;

        // Scale is compared exactly, without the tolerance used for aspects.
        return uniqueId == asset.uniqueId &&
                (frameSource != null && frameSource.equals(asset.frameSource)
                        || frameSource == null && asset.frameSource == null) &&
                (overlaySource != null && overlaySource.equals(asset.overlaySource) ||
                        overlaySource == null && asset.overlaySource == null) &&
                scale == asset.scale &&
                (patchFrame != null ? patchFrame.equals(asset.patchFrame) : asset.patchFrame == null);
    }

    @SuppressWarnings("all") // see super implementation
    @Override
    public int hashCode() {
        // Equal assets always share uniqueId, so hashing by it alone stays consistent with equals.
        // Every frame built through the public constructors gets Integer.MIN_VALUE, so all of them
        // share one hash.
        return uniqueId;
    }

    /**
     * @return A aspect ratio, null if a custom patch is used. If the ratio is not given this value is the frames aspectRatio
     */
    public BigDecimal getAspectRatio() {
        // Callers must handle null here.
        if (usesCustomPatch())
            return null;

        if (aspectAsset != null && !aspectAsset.isFreeAspect()) {
            return aspectAsset.getAspectRatio();
        } else {
            // This path is reached only with a frame source, since without one usesCustomPatch is
            // already true.
            return getBoundsAspectRatio();
        }
    }

    public float getScale() {
        return scale;
    }

    public BigDecimal getBoundsAspectRatio() {
        Rect bounds = getBounds();
        // The result is rounded to 7 significant digits, so 300 by 200 gives 1.5. A zero height
        // throws ArithmeticException.
        return new BigDecimal(bounds.width()).divide(new BigDecimal(bounds.height()), MathContext.DECIMAL32);
    }

    /**
     * @return a CustomPatchFrameAsset
     */
    public CustomPatchFrameAsset getPatchFrame() {
        return patchFrame;
    }

    public Rect getImageBounds() {
        // Computed once and then cached, or restored from a parcel. Later changes to the source
        // size are not picked up.
        if (imageBounds == null) {
            ImageSize size;
            if (frameSource != null)
                size = frameSource.getSize();
            else
                size = ImageSize.ZERO;

            // Without a frame source this is an empty 0x0 rect.
            this.imageBounds = RectRecycler.obtainFrom(0, 0, size.width, size.height);
        }
        return imageBounds;
    }

    /**
     * Returns the overlay.
     *
     * @return an imagesource
     */
    public ImageSource getOverlaySource() {
        return overlaySource;
    }

    /**
     * Returns the frame.
     *
     * @return an imagesource
     */
    public ImageSource getFrameSource() {
        return frameSource;
    }

    /**
     * @return The uniqueId. Could be the same for multiple elements of assets
     */
    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * @return A image bounds. If the bounds is not given this value is the image bounds
     */
    public Rect getBounds() {
        // Unset bounds end up as the same Rect object as imageBounds, not a copy.
        if (bounds == null)
            bounds = getImageBounds();

        return bounds;
    }

    /**
     * @param targetAspectAsset the aspect to check against
     * @return bool
     */
    public boolean matchesAspect(CropAspectAsset targetAspectAsset) {
        // The same aspect instance, including both being null, matches at once. Otherwise the
        // absolute ratio difference must be under tolerance: 1.777778 against 1.777 differs by
        // 0.000778 and matches. When this frame has no ratio, the target is compared with itself,
        // so every non-null target matches. A free target counts as ratio zero.
        return this.aspectAsset == targetAspectAsset || targetAspectAsset != null && NumberUtils.compare(
                targetAspectAsset.getAspectRatio().subtract(
                        (getAspectRatio() != null ? getAspectRatio() : targetAspectAsset.getAspectRatio())).abs()
        ).isLessThan(new BigDecimal(tolerance));
    }

    public boolean isFlipped() {
        return flipped;
    }

    /**
     * @return true if this is an placeholder frame
     */
    public boolean isPlaceholder() {
        return placeholder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FrameAsset(String assetId, CustomPatchFrameAsset patchFrame, float scale) {
        this(assetId, patchFrame, scale, false);
    }

    public FrameAsset(String assetId, CustomPatchFrameAsset patchFrame, float scale, boolean flipped) {
        // Every frame created through the public constructors shares Integer.MIN_VALUE as its
        // uniqueId.
        this(assetId, patchFrame, scale, flipped, Integer.MIN_VALUE);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This order must match the Parcel constructor. The cached imageBounds is written as well,
        // so a restored frame does not read the source size again.
        dest.writeByte(this.placeholder ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.frameSource, flags);
        dest.writeParcelable(this.overlaySource, flags);
        dest.writeParcelable(this.aspectAsset, flags);
        dest.writeParcelable(this.bounds, flags);
        dest.writeInt(this.uniqueId);
        dest.writeParcelable(this.patchFrame, flags);
        dest.writeFloat(this.scale);
        // flipped travels as an int, unlike the other booleans, which travel as bytes; the reader
        // must stay paired with this.
        dest.writeInt(this.flipped ? 1 : 0);
        dest.writeParcelable(this.imageBounds, flags);
    }

    protected FrameAsset(Parcel in) {
        super(in);
        this.placeholder = in.readByte() != 0;
        this.frameSource = in.readParcelable(ImageSource.class.getClassLoader());
        this.overlaySource = in.readParcelable(ImageSource.class.getClassLoader());
        this.aspectAsset = in.readParcelable(CropAspectAsset.class.getClassLoader());
        this.bounds = in.readParcelable(Rect.class.getClassLoader());
        this.uniqueId = in.readInt();
        this.patchFrame = in.readParcelable(CustomPatchFrameAsset.class.getClassLoader());
        this.scale = in.readFloat();
        this.flipped = in.readInt() != 0;
        this.imageBounds = in.readParcelable(Rect.class.getClassLoader());
    }

    /**
     * True, if this uses a custom patch frame asset or is empty
     *
     * @return boolean
     */
    public boolean usesCustomPatch() {
        return this.patchFrame != null || isEmpty();
    }


    /**
     * @return true if no aspect or a free aspect is set
     */
    public boolean hasFreeAspect() {
        return this.aspectAsset == null || this.aspectAsset.isFreeAspect();
    }

    /**
     * True if the frame has neither a frame source nor a patch frame
     *
     * @return boolean
     */
    public boolean isEmpty() {
        return this.frameSource == null && this.patchFrame == null;
    }
}
