// Stand-in for the PhotoEditor SDK's Default sticker pack (outside code, not served): the pack's bundled
// art can't be had, so its category holds no stickers.
package stickerpack;

import ly.img.android.pesdk.ui.panels.item.ImageStickerItem;
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

public class DefaultStickerList {

    public static StickerCategoryItem create() {
        return new StickerCategoryItem("imgly_sticker_category_default", "Default", null, new DataSourceIdItemList<ImageStickerItem>());
    }
}
