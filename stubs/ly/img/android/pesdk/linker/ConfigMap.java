// Stand-in for the IMG.LY SDK's ConfigMap (outside code): the assets of one type, by id, in the
// order they were added.
package ly.img.android.pesdk.linker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.SemVersion;

public class ConfigMap<T extends AbstractAsset> implements Parcelable, Iterable<T> {
    private final Class<T> type;
    private final LinkedHashMap<String, T> assets = new LinkedHashMap<>();

    public ConfigMap(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * Adds the asset unless one with its id is there already.
     */
    public ConfigMap<T> add(T asset) {
        if (!assets.containsKey(asset.getAssetId())) {
            assets.put(asset.getAssetId(), asset);
        }
        return this;
    }

    public ConfigMap<T> replace(T asset) {
        assets.put(asset.getAssetId(), asset);
        return this;
    }

    public T findById(String id) {
        return assets.get(id);
    }

    /**
     * @return the asset with the given id, or with the given versioned id of the file's version
     * (see {@link AbstractAsset#getVersionedId()}); null if there is none
     */
    public T getAsset(String id, SemVersion version) {
        T asset = findById(id);
        if (asset == null) {
            for (T candidate : assets.values()) {
                if (candidate.getVersionedId().equals(id)) {
                    return candidate;
                }
            }
        }
        return asset;
    }

    @Override
    public Iterator<T> iterator() {
        return getAssets().iterator();
    }

    public int size() {
        return assets.size();
    }

    public ArrayList<T> getAssets() {
        return new ArrayList<>(assets.values());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(type);
        dest.writeList(new ArrayList<>(assets.values()));
    }

    @SuppressWarnings("unchecked")
    protected ConfigMap(Parcel in) {
        type = (Class<T>) in.readSerializable();
        ArrayList<T> list = new ArrayList<>();
        in.readList(list, type.getClassLoader());
        for (T asset : list) {
            assets.put(asset.getAssetId(), asset);
        }
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<ConfigMap> CREATOR = new Creator<ConfigMap>() {
        @Override
        public ConfigMap createFromParcel(Parcel in) {
            return new ConfigMap(in);
        }

        @Override
        public ConfigMap[] newArray(int size) {
            return new ConfigMap[size];
        }
    };
}
