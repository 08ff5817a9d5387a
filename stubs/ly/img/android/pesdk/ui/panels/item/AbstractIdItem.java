// Stand-in for the IMG.LY SDK's AbstractIdItem (outside code): a list entry that stands for the
// asset of the same id.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;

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
