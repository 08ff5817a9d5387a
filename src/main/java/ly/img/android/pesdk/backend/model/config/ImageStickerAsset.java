package ly.img.android.pesdk.backend.model.config;

import android.net.Uri;
import android.os.Parcel;

import java.util.UUID;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This asset holds an image to be displayed as a sticker
 */
@SuppressWarnings("unused")
public class ImageStickerAsset extends AbstractAsset {
    /**
     * Used only by createFromUri and createFromBase64, and read at creation time, so changing it
     * affects only assets created afterwards.
     */
    public static OPTION_MODE defaultOptionMode = OPTION_MODE.NO_OPTIONS;
    private final ImageSource source;
    private final OPTION_MODE optionMode;

    /**
     * This creates a new Asset with a resource id and automatically create an ImageSource from it.
     *
     * @param id   the assetID
     * @param resource The resource id of the image which will be loaded inside an ImageSource
     */
    public ImageStickerAsset(String id, int resource, OPTION_MODE opt) {
        super(id);
        source = ImageSource.create(resource);
        optionMode = opt;
    }

    /**
     * This creates a new Asset with an ImageSource
     *
     * @param id   the assetID
     * @param source an image source to take the image
     */
    public ImageStickerAsset(String id, ImageSource source) {
        this(id, source, OPTION_MODE.NO_OPTIONS);
    }

    public ImageStickerAsset(String id, ImageSource source, OPTION_MODE opt) {
        super(id);
        this.source = source;
        optionMode = opt;
    }

    /**
     * Create an ImageStickerAsset from an uri
     *
     * @param uri the uri to load the image from
     * @return returns an ImageStickerAsset
     */
    public static ImageStickerAsset createFromUri(Uri uri) {
        ImageSource source = ImageSource.create(uri);
        source.fixExifRotation();
        // A random id is used, so uploading the same uri twice gives two different ids.
        ImageStickerAsset imageStickerAsset = new ImageStickerAsset("imgly_upload_" + UUID.randomUUID().toString(), source, defaultOptionMode);
        // Assets from the factory methods are marked finalized; the public constructors leave
        // finalized false.
        imageStickerAsset.setFinalized();
        return imageStickerAsset;
    }

    /**
     * Create an ImageStickerAsset from a base64 string.
     *
     * @param id  the assetID
     * @param base64String the base64 encoded image
     * @return a new object
     */
    public static ImageStickerAsset createFromBase64(String id, String base64String) {
        ImageSource source = ImageSource.createFromBase64String(base64String);
        ImageStickerAsset imageStickerAsset = new ImageStickerAsset(id, source, defaultOptionMode);
        imageStickerAsset.setFinalized();
        return imageStickerAsset;
    }

    /**
     * @return returns the number of image variation
     */
    public int getVariantCount() {
        // Throws NullPointerException when the asset was built with a null source.
        return source.getVariantCount();
    }

    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return ImageStickerAsset.class;
    }

    @SuppressWarnings("all") // see super implementation
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ImageStickerAsset that = (ImageStickerAsset) obj;

        return (source != null ? source.equals(that.source) : that.source == null) && optionMode == that.optionMode;
    }

    @Override
    public int hashCode() {
        // The hash combines source and option mode as source * 31 + mode, with 0 standing for
        // either one being null.
        int result = (source != null ? source.hashCode() : 0) * 31;
        result += optionMode != null ? optionMode.hashCode() : 0;
        return result;
    }

    /**
     * Describe the image mode interaction of this sticker
     *
     * @return the options mode
     * @see OPTION_MODE
     */
    public OPTION_MODE getOptionMode() {
        return optionMode;
    }

    /**
     * @return the inner Image source
     */
    public ImageSource getSource() {
        return source;
    }

    /**
     * Describes the options mode of a sticker.
     */
    public enum OPTION_MODE {
        NO_OPTIONS,
        @SuppressWarnings("unused")
        SOLID_STICKER,
        COLORIZED_STICKER,

        /**
         * Ordinals of these constants are stored in parcels, so inserting or reordering constants
         * changes what stored values decode to. The deprecated aliases below are static fields,
         * not constants, and add no ordinals.
         */
        ADJUSTMENT_OPTIONS;

        /**
         * @deprecated use {@link #COLORIZED_STICKER} instead
         */
        @Deprecated
        @SuppressWarnings("unused")
        public static OPTION_MODE INK_STICKER = COLORIZED_STICKER;
        /**
         * @deprecated use {@link #SOLID_STICKER} instead
         */
        @SuppressWarnings("unused")
        @Deprecated
        public static OPTION_MODE TINT_STICKER = SOLID_STICKER;
    }


    public static final Creator<ImageStickerAsset> CREATOR = new Creator<ImageStickerAsset>() {
        @Override
        public ImageStickerAsset createFromParcel(Parcel source) {
            return new ImageStickerAsset(source);
        }

        @Override
        public ImageStickerAsset[] newArray(int size) {
            return new ImageStickerAsset[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.source, flags);
        // -1 stands for a null option mode.
        dest.writeInt(this.optionMode == null ? -1 : this.optionMode.ordinal());
    }

    protected ImageStickerAsset(Parcel in) {
        super(in);
        this.source = in.readParcelable(ImageSource.class.getClassLoader());
        int tmpOptionMode = in.readInt();
        // values()[n] throws for an ordinal the current enum does not have.
        this.optionMode = tmpOptionMode == -1 ? null : OPTION_MODE.values()[tmpOptionMode];
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
