// Stand-in for the IMG.LY SDK's ToolItem (outside code): an entry of the editor's tool menu.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class ToolItem extends AbstractIdItem {

    public ToolItem(String id, int name, ImageSource icon) {
        super(id, name, icon);
    }

    protected ToolItem(Parcel in) {
        super(in);
    }

    public static final Creator<ToolItem> CREATOR = new Creator<ToolItem>() {
        @Override
        public ToolItem createFromParcel(Parcel in) {
            return new ToolItem(in);
        }

        @Override
        public ToolItem[] newArray(int size) {
            return new ToolItem[size];
        }
    };
}
