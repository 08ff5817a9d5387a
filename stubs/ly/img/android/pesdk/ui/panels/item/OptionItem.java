// Stand-in for the IMG.LY SDK's OptionItem (outside code): a list entry that stands for an option
// with a number id.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public abstract class OptionItem extends AbstractItem {
    private final int id;

    public OptionItem(int id) {
        super();
        this.id = id;
    }

    public OptionItem(int id, int name) {
        super(name);
        this.id = id;
    }

    public OptionItem(int id, String name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    public OptionItem(int id, int name, ImageSource thumbnailSource) {
        super(name, thumbnailSource);
        this.id = id;
    }

    protected OptionItem(Parcel in) {
        super(in);
        id = in.readInt();
    }

    public int getId() {
        return id;
    }

    /**
     * @return the view type of this option in a list
     */
    public abstract int getOptionType();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && id == ((OptionItem) o).id;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + id;
    }
}
