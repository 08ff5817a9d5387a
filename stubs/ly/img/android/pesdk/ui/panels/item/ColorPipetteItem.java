// Stand-in for the IMG.LY SDK's ColorPipetteItem (outside code): the list entry that picks a colour
// from the picture; it holds no colour of its own.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

public class ColorPipetteItem extends ColorItem {

    public ColorPipetteItem(int name) {
        super(name, null);
    }

    protected ColorPipetteItem(Parcel in) {
        super(in);
    }

    public static final Creator<ColorPipetteItem> CREATOR = new Creator<ColorPipetteItem>() {
        @Override
        public ColorPipetteItem createFromParcel(Parcel in) {
            return new ColorPipetteItem(in);
        }

        @Override
        public ColorPipetteItem[] newArray(int size) {
            return new ColorPipetteItem[size];
        }
    };
}
