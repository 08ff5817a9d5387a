// Stand-in for the IMG.LY SDK's ImageStickerItem (outside code): the list entry of an image sticker.
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;

public class ImageStickerItem extends AbstractIdItem {

    public ImageStickerItem(String id, String name, ImageSource thumbnailSource) {
        super(id, name, thumbnailSource);
    }

    public ImageStickerItem(String id, int name, ImageSource thumbnailSource) {
        super(id, name, thumbnailSource);
    }

    protected ImageStickerItem(Parcel in) {
        super(in);
    }

    /**
     * @return an item showing the sticker asset under its id
     */
    public static ImageStickerItem createFromAsset(ImageStickerAsset asset) {
        return new ImageStickerItem(asset.getAssetId(), asset.getAssetId(), asset.getSource());
    }

    public static final Creator<ImageStickerItem> CREATOR = new Creator<ImageStickerItem>() {
        @Override
        public ImageStickerItem createFromParcel(Parcel in) {
            return new ImageStickerItem(in);
        }

        @Override
        public ImageStickerItem[] newArray(int size) {
            return new ImageStickerItem[size];
        }
    };
}
