// Stand-in for the IMG.LY SDK's FrameItem (outside code): the list entry of a frame asset.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * In this stub, it forwards id, title and thumbnail to AbstractIdItem and adds no state.
 */
public class FrameItem extends AbstractIdItem {

    public FrameItem(String id, int name, ImageSource thumbnailSource) {
        super(id, name, thumbnailSource);
    }

    public FrameItem(String id, String name, ImageSource thumbnailSource) {
        super(id, name, thumbnailSource);
    }

    protected FrameItem(Parcel in) {
        super(in);
    }

    public static final Creator<FrameItem> CREATOR = new Creator<FrameItem>() {
        @Override
        public FrameItem createFromParcel(Parcel in) {
            return new FrameItem(in);
        }

        @Override
        public FrameItem[] newArray(int size) {
            return new FrameItem[size];
        }
    };
}
