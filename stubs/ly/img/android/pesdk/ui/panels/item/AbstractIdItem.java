// Stand-in for the IMG.LY SDK's AbstractIdItem (outside code): a list entry that stands for the
// asset of the same id.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.linker.ConfigMap;

public abstract class AbstractIdItem extends AbstractItem {
    private final String id;

    public AbstractIdItem(String id) {
        super();
        this.id = id;
    }

    public AbstractIdItem(String id, String name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    public AbstractIdItem(String id, int name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    protected AbstractIdItem(Parcel in) {
        super(in);
        id = in.readString();
    }

    public String getId() {
        return id;
    }

    /**
     * @return the asset of this entry's id in the map, or null
     */
    public <T extends AbstractAsset> T getAsset(ConfigMap<T> map) {
        return map.findById(id);
    }

    /**
     * @return the asset this entry stands for (for an entry of several aspects, its chosen one), or null
     */
    public <T extends AbstractAsset> T findAsset(ConfigMap<T> map) {
        return getAsset(map);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(id, ((AbstractIdItem) o).id);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (id != null ? id.hashCode() : 0);
    }
}
