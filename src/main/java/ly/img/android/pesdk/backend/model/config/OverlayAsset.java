package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.constant.BlendMode;

/**
 * Overlay assets are used to describe an overlay.
 */
@SuppressWarnings("unused")
public class OverlayAsset extends AbstractAsset {
    /**
     * The "no overlay" asset
     */
    public static final OverlayAsset NONE = new OverlayAsset("imgly_overlay_none", null, BlendMode.NORMAL, 1f);


    /**
     * Only this field takes part in equals and hashCode.
     */
    private final ImageSource imageSource;
    private float opacity = 0.5f;
    private BlendMode blendMode = BlendMode.NORMAL;

    /**
     * Creates an OverlayAsset based on an ImageSource
     *
     * @param identifier  The identifier of the overlays
     * @param imageSource The ImageSource for the overlay
     * @param blendMode   The blend mode to use
     * @param opacity     The opacity of this overlay
     */
    public OverlayAsset(String identifier, ImageSource imageSource,
                        BlendMode blendMode, float opacity) {
        super(identifier);
        this.imageSource = imageSource;
        this.blendMode = blendMode;
        this.opacity = opacity;
    }

    /**
     * Creates an OverlayAsset based on an Integer
     *
     * @param identifier The identifier of the overlays
     * @param imageSource  The image resource for the overlay
     * @param opacity    The opacity of this overlay
     * @param blendMode  The blend mode to use
     */
    public OverlayAsset(String identifier, int imageSource,
                        BlendMode blendMode, float opacity) {
        super(identifier);
        // The resource id goes through ImageSource.create, so both constructors leave the same
        // field type behind.
        this.imageSource = ImageSource.create(imageSource);
        this.blendMode = blendMode;
        this.opacity = opacity;
    }

    /**
     * This is final and fixed to OverlayAsset, so AssetConfig files subclasses under the same
     * ConfigMap as plain overlays.
     */
    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return OverlayAsset.class;
    }

    /**
     * Equality looks only at the image source. Two overlays with the same image but a different
     * identifier, opacity or blend mode are equal.
     */
    @Override
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OverlayAsset that = (OverlayAsset) o;

        if (imageSource != null ? !imageSource.equals(that.imageSource) : that.imageSource != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return imageSource != null ? imageSource.hashCode() : 0;
    }


    /**
     * Reads must follow writeToParcel's order: super fields, image source, opacity, then blend
     * mode.
     */
    protected OverlayAsset(Parcel in) {
        super(in);
        this.imageSource = in.readParcelable(ImageSource.class.getClassLoader());
        this.opacity = in.readFloat();
        int tmpBlendMode = in.readInt();
        // -1 stands for a null blend mode. Any other value is an ordinal, so reordering BlendMode
        // constants changes what stored parcels decode to.
        this.blendMode = tmpBlendMode == -1 ? null : BlendMode.values()[tmpBlendMode];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.imageSource, flags);
        dest.writeFloat(this.opacity);
        dest.writeInt(this.blendMode == null ? -1 : this.blendMode.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public float getOpacity() {
        return opacity;
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    public static final Creator<OverlayAsset> CREATOR = new Creator<OverlayAsset>() {
        @Override
        public OverlayAsset createFromParcel(Parcel source) {
            return new OverlayAsset(source);
        }

        @Override
        public OverlayAsset[] newArray(int size) {
            return new OverlayAsset[size];
        }
    };
}
