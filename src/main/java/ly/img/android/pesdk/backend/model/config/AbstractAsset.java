package ly.img.android.pesdk.backend.model.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Basic asset model
 */
@SuppressWarnings("unused")
public abstract class AbstractAsset implements Parcelable {
    private String assetId;
    private String versionedId;
    private boolean finalized = false;
    private String tag = null;

    /**
     * @param assetId The uniq identifier of this asset
     */
    public AbstractAsset(String assetId) {
        this.assetId = assetId;
        this.versionedId = assetId;

        // This runs inside the constructor, so an overriding getVersionProvider runs before the
        // subclass's own fields are set and must not read them. For example, id "abc" with version
        // 1.2.3 gives the versioned id "abc-v1_2_3".
        SemVersion versionProvider = this.getVersionProvider();
        if (versionProvider != null) {
            this.versionedId += "-v" + versionProvider.getMajor() + "_" + versionProvider.getMinor() + "_" + versionProvider.getPatch();
        }
    }

    protected void setFinalized() {
        finalized = true;
    }

    /**
     * @return the asset id, extended by the version of the version provider if there is one
     */
    public String getVersionedId() {
        return versionedId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        AbstractAsset that = (AbstractAsset) obj;

        // Only assetId decides equality here; versionedId, tag and finalized are ignored.
        return assetId != null ? assetId.equals(that.assetId) : that.assetId == null;
    }

    /**
     * @return The uniq identifier of this asset
     */
    public String getAssetId() {
        return assetId;
    }

    /**
     * @return the tag of this asset
     */
    public String getTag() {
        return tag;
    }

    @Override
    public int hashCode() {
        return assetId != null ? assetId.hashCode() : 0;
    }

    /**
     * @return the class of this asset type
     */
    public abstract Class<? extends AbstractAsset> getAssetClass();

    /**
     * @return the version added to the versioned id, or null for none
     */
    public SemVersion getVersionProvider() {
        return null;
    }

    /**
     * @return if this asset is finalized
     */
    public boolean isFinalized() {
        return finalized;
    }

    /**
     * Set an tag to this asset.
     *
     * @param tag The new tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses append their fields after these four, so this order must match the Parcel
        // constructor exactly.
        dest.writeString(this.tag);
        dest.writeString(this.assetId);
        dest.writeString(this.versionedId);
        dest.writeByte((byte) (this.finalized ? 1 : 0));
    }

    /**
     * The version provider is not consulted again; versionedId is restored exactly as it was
     * written.
     */
    protected AbstractAsset(Parcel in) {
        this.tag = in.readString();
        this.assetId = in.readString();
        this.versionedId = in.readString();
        this.finalized = (in.readByte() == 1);
    }

    public interface AssetVariants {
        int getVariantCount();

        AbstractAsset getVariant(int index);
    }
}
