// Stand-in for the IMG.LY SDK's ColorItem (outside code): a colour to pick from a list.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.model.config.ColorAsset;

/**
 * In this stub, the colour asset is parcelled after AbstractItem's fields and read back in that
 * order, and equals and hashCode include it.
 */
public class ColorItem extends AbstractItem {
    private final ColorAsset colorAsset;

    public ColorItem(int name, ColorAsset colorAsset) {
        super(name);
        this.colorAsset = colorAsset;
    }

    protected ColorItem(Parcel in) {
        super(in);
        colorAsset = in.readParcelable(ColorAsset.class.getClassLoader());
    }

    public ColorAsset getColorAsset() {
        return colorAsset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(colorAsset, flags);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(colorAsset, ((ColorItem) o).colorAsset);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (colorAsset != null ? colorAsset.hashCode() : 0);
    }

    public static final Creator<ColorItem> CREATOR = new Creator<ColorItem>() {
        @Override
        public ColorItem createFromParcel(Parcel in) {
            return new ColorItem(in);
        }

        @Override
        public ColorItem[] newArray(int size) {
            return new ColorItem[size];
        }
    };
}
