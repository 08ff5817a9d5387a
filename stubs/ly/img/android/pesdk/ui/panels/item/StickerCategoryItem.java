// Stand-in for the IMG.LY SDK's StickerCategoryItem (outside code): a named group of stickers.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * In this stub, the sticker list is written after AbstractIdItem's fields as a plain list and, on
 * reading, copied into a new DataSourceIdItemList.
 */
public class StickerCategoryItem extends AbstractIdItem {
    private final DataSourceIdItemList<ImageStickerItem> stickerList;

    public StickerCategoryItem(String id, String name, ImageSource thumbnailSource, DataSourceIdItemList<ImageStickerItem> stickerList) {
        super(id, name, thumbnailSource);
        this.stickerList = stickerList;
    }

    public StickerCategoryItem(String id, int name, ImageSource thumbnailSource) {
        super(id, name, thumbnailSource);
        this.stickerList = new DataSourceIdItemList<>();
    }

    protected StickerCategoryItem(Parcel in) {
        super(in);
        stickerList = new DataSourceIdItemList<>();
        ArrayList<ImageStickerItem> items = new ArrayList<>();
        in.readList(items, ImageStickerItem.class.getClassLoader());
        stickerList.addAll(items);
    }

    public DataSourceIdItemList<ImageStickerItem> getStickerList() {
        return stickerList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(new ArrayList<>(stickerList));
    }

    public static final Creator<StickerCategoryItem> CREATOR = new Creator<StickerCategoryItem>() {
        @Override
        public StickerCategoryItem createFromParcel(Parcel in) {
            return new StickerCategoryItem(in);
        }

        @Override
        public StickerCategoryItem[] newArray(int size) {
            return new StickerCategoryItem[size];
        }
    };
}
