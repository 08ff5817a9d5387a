package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.BitmapUtils;
import ly.img.android.ColorResources;

/**
 * This asset holds some information about a aspect ratio
 */
@SuppressWarnings("unused")
public class CropAspectAsset extends AbstractAsset {
    private final BigDecimal aspectRatio;
    private final int width;
    private final int height;
    private final boolean locked;
    private final boolean inverted;
    private final int gridColor;
    private final float gridOpacity;
    private final boolean cropToFit;

    // Must be initialized before FREE, which reads it in its constructor
    private final static int defaultColor = BitmapUtils.getAppResources().getColor(ColorResources.cropGridColor);

    /**
     * Shared free-aspect instance.
     */
    public static final CropAspectAsset FREE = new CropAspectAsset();

    /**
     * The simple free Asset
     */
    private CropAspectAsset() {
        super("imgly_crop_free");
        aspectRatio = null;
        width = -1;
        height = -1;
        locked = false;
        inverted = false;
        gridColor = defaultColor;
        gridOpacity = 0.5f;
        cropToFit = false;
    }

    /**
     * Creates an instance with the given id, aspect size and locked state
     *
     * @param width  the human readable optimal width of the aspect
     * @param height the human readable optimal height of the aspect
     */
    public CropAspectAsset(String id, int width, int height, boolean locked) {
        super(id);
        // The ratio is rounded to 7 significant digits, so 16 by 9 gives 1.777778. A height of 0
        // throws ArithmeticException.
        this.aspectRatio = new BigDecimal(width).divide(new BigDecimal(height), MathContext.DECIMAL32);
        this.width = width;
        this.height = height;
        this.locked = locked;
        inverted = false;
        gridColor = defaultColor;
        gridOpacity = 0.5f;
        cropToFit = false;
    }

    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return CropAspectAsset.class;
    }

    @SuppressWarnings("all") // see super implementation
    @Override
    public int hashCode() {
        int result = aspectRatio != null ? aspectRatio.hashCode() : 0;
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    /**
     * @return a big decimal value that represents the aspect of the assets, zero for a free aspect
     */
    public BigDecimal getAspectRatio() {
        // A free aspect returns zero instead of null, so callers can compare ratios without a null
        // check.
        return aspectRatio == null ? BigDecimal.ZERO : aspectRatio;
    }

    /**
     * @return the optimal for display human friendly number
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get a preferred grid color for enclosed rect.
     *
     * @return the preferred color of the grid.
     * @see android.graphics.Color
     */
    public int getGridColor() {
        return gridColor;
    }

    public float getGridOpacity() {
        return gridOpacity;
    }

    /**
     * @return the optimal for display human friendly number
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return true if this asset has no fixed aspect ratio
     */
    public boolean isFreeAspect() {
        return aspectRatio == null;
    }

    /**
     * If the locked flag of the aspect is set
     *
     * @return if the aspect is locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @return the crop to fit flag
     */
    public boolean isCropToFit() {
        return cropToFit;
    }

    /**
     * @return the inverted flag
     */
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Serialization keeps the null ratio of a free aspect. The write order must match the
        // Parcel constructor.
        dest.writeSerializable(this.aspectRatio);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.inverted ? (byte) 1 : (byte) 0);
        dest.writeInt(this.gridColor);
        dest.writeFloat(this.gridOpacity);
        dest.writeByte(this.cropToFit ? (byte) 1 : (byte) 0);
    }

    /**
     * Each restore yields a new instance, so a restored FREE is not the same object as FREE.
     * Identity checks such as FrameAsset.matchesAspect then fall back to comparing ratios.
     */
    protected CropAspectAsset(Parcel in) {
        super(in);
        this.aspectRatio = (BigDecimal) in.readSerializable();
        this.width = in.readInt();
        this.height = in.readInt();
        this.locked = in.readByte() != 0;
        this.inverted = in.readByte() != 0;
        this.gridColor = in.readInt();
        this.gridOpacity = in.readFloat();
        this.cropToFit = in.readByte() != 0;
    }

    public static final Creator<CropAspectAsset> CREATOR = new Creator<CropAspectAsset>() {
        @Override
        public CropAspectAsset createFromParcel(Parcel source) {
            return new CropAspectAsset(source);
        }

        @Override
        public CropAspectAsset[] newArray(int size) {
            return new CropAspectAsset[size];
        }
    };
}
