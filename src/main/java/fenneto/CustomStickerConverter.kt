/*
 * Turns one CustomSticker package into photo editor SDK objects: a sticker category for the UI
 * panel and a flat list of sticker assets. Both paths build ids with the same index-based scheme,
 * so each UI item and its asset share an id as long as the assets list keeps its order. Images are
 * resolved to local files through the CustomPackagesInteractor.
 */
package fenneto

import app.photoeditor.CustomPackagesInteractor
import com.gallavio.photoeditorpackage.model.CustomSticker
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class CustomStickerConverter(
    private val customSticker: CustomSticker,
    private val manager: CustomPackagesInteractor
) {
    /**
     * Example: package id "abc" and index 2 give "sticker_abc_2".
     */
    private fun buildStickerId(index: Int) = "sticker_${customSticker.id}_$index"

    private fun loadImageSource(uriString: String): ImageSource =
        ImageSource.create(manager.getFile(uriString))

    private fun buildStickerItems(): DataSourceIdItemList<ImageStickerItem> =
        DataSourceIdItemList<ImageStickerItem>().apply {
            for (i in customSticker.assets.indices) {
                add(
                    ImageStickerItem(
                        buildStickerId(i),
                        buildStickerId(i),
                        loadImageSource(customSticker.assets[i].url)
                    )
                )
            }
        }

    /**
     * The package id is passed twice; an empty assets list yields a category with no stickers.
     */
    fun toStickerCategoryItem() = StickerCategoryItem(
        customSticker.id,
        customSticker.id,
        loadImageSource(customSticker.cover),
        buildStickerItems()
    )

    fun toStickerAssets() = arrayListOf<ImageStickerAsset>().apply {
        for (i in customSticker.assets.indices) {
            add(ImageStickerAsset(buildStickerId(i), loadImageSource(customSticker.assets[i].url)))
        }
    }
}
