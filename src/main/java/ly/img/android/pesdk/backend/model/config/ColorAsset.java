/*
 * Wraps a packed ARGB color int as an asset whose id is built from its channels, so each distinct
 * color gets its own id. Equality needs both the inherited id check and an exact match of the int.
 * Hashing folds the id hash and the color together. The parcel holds the color int after the base
 * fields.
 */
package ly.img.android.pesdk.backend.model.config;

import android.graphics.Color;
import android.os.Parcel;

/**
 * This asset takes an simple color
 */
@SuppressWarnings("unused")
public class ColorAsset extends AbstractAsset {
    private final int color;

    /**
     * @param color the color use by the Asset
     */
    public ColorAsset(int color) {
        // The id lists channels in red, green, blue, alpha order. For example, opaque pure red
        // (0xFFFF0000) yields "color_rgba_255_0_0_255".
        super("color_rgba_" + Color.red(color) + "_"
                + Color.green(color) + "_" + Color.blue(color) + "_"
                + Color.alpha(color));
        this.color = color;
    }

    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return ColorAsset.class;
    }

    @SuppressWarnings("all") // see super implementation
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // The inherited check compares asset ids, which are derived from the color, so the int
        // comparison below acts as a second check on the same value.
        if (!super.equals(obj)) return false;

        ColorAsset that = (ColorAsset) obj;

        return color == that.color;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the usual multiply-by-31 combination of the id hash with the raw color int.
        result = 31 * result + color;
        return result;
    }

    public int getColor() {
        return color;
    }

    public static final Creator<ColorAsset> CREATOR = new Creator<ColorAsset>() {
        @Override
        public ColorAsset createFromParcel(Parcel source) {
            return new ColorAsset(source);
        }

        @Override
        public ColorAsset[] newArray(int size) {
            return new ColorAsset[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.color);
    }

    protected ColorAsset(Parcel in) {
        super(in);
        // Must run after super(in) and read exactly what writeToParcel appended after the base
        // fields.
        this.color = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
