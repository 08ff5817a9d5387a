/*
 * Wraps a BlendMode value as an asset that can be put in a Parcel. Equality and hashing use only
 * the mode, so two instances with different asset ids but the same mode compare equal. The parcel
 * holds the base asset fields followed by the mode's ordinal, with -1 standing for a null mode.
 */
package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;

import ly.img.android.pesdk.backend.model.constant.BlendMode;

/**
 * This asset takes an blend mode
 */
@SuppressWarnings("unused")
public class BlendModeAsset extends AbstractAsset {
    private final BlendMode blendMode;

    public BlendModeAsset(String assetId, BlendMode mode) {
        super(assetId);
        blendMode = mode;
    }

    @Override
    public final Class<? extends AbstractAsset> getAssetClass() {
        return BlendModeAsset.class;
    }

    @SuppressWarnings("all") // see super implementation
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        BlendModeAsset that = (BlendModeAsset) obj;

        // Only enum identity is compared; the inherited asset id check is not called, so this
        // stays consistent with hashCode below.
        return blendMode == that.blendMode;
    }

    @Override
    public int hashCode() {
        return blendMode != null ? blendMode.hashCode() : 0;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }


    public static final Creator<BlendModeAsset> CREATOR = new Creator<BlendModeAsset>() {
        @Override
        public BlendModeAsset createFromParcel(Parcel source) {
            return new BlendModeAsset(source);
        }

        @Override
        public BlendModeAsset[] newArray(int size) {
            return new BlendModeAsset[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Stores the ordinal rather than the name, so the parcel depends on BlendMode's
        // declaration order; -1 marks a null mode.
        dest.writeInt(this.blendMode == null ? -1 : this.blendMode.ordinal());
    }

    protected BlendModeAsset(Parcel in) {
        super(in);
        int tmpBlendMode = in.readInt();
        // Reverses the ordinal encoding. For example, a stored 2 maps to the third declared
        // BlendMode constant.
        this.blendMode = tmpBlendMode == -1 ? null : BlendMode.values()[tmpBlendMode];
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
