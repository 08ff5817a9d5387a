/*
 * Turns one CustomFrame into the photo editor SDK's frame objects, resolving each image URL to a
 * local file through the CustomPackagesInteractor and wrapping it as an ImageSource. toFrameAsset
 * builds a patch frame whose layout comes from the frame style and whose four sides are each built
 * from the asset with that position, or null when none has it. toFrameItem builds the menu item
 * from the cover image, with the same "frame_" plus frame id as the asset, so the item and the
 * asset carry one id.
 */
package fenneto

import app.photoeditor.CustomPackagesInteractor
import com.gallavio.photoeditorpackage.model.CustomFrame
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.frame.FrameImageGroup
import ly.img.android.pesdk.backend.frame.FrameLayoutMode
import ly.img.android.pesdk.backend.frame.FrameTileMode
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.ui.panels.item.FrameItem

class CustomFrameConverter(
    private val customFrame: CustomFrame,
    private val manager: CustomPackagesInteractor
) {
    /**
     * Only VERTICAL maps to a vertical layout; every other style falls back to HorizontalInside.
     */
    private fun CustomFrame.Style.toLayoutMode(): FrameLayoutMode = when (this) {
        CustomFrame.Style.VERTICAL -> FrameLayoutMode.VerticalInside
        else -> FrameLayoutMode.HorizontalInside
    }

    private fun CustomFrame.Asset.Mode.toTileMode(): FrameTileMode = when (this) {
        CustomFrame.Asset.Mode.REPEAT -> FrameTileMode.Repeat
        else -> FrameTileMode.Stretch // gli altri modi diventano Stretch
    }

    private fun buildFrameId() = "frame_${customFrame.id}"

    /** Costruisce un FrameImageGroup per una posizione, oppure null se non c'è quell'asset. */
    private fun buildImageGroup(position: CustomFrame.Asset.Position): FrameImageGroup? {
        // Only the first asset with this position is used, so duplicates for one side are ignored.
        val asset = customFrame.assets.find { it.position == position } ?: return null
        // Both ends must be present for a three-part group; if just one of startURL or endURL is
        // set, it is dropped and the side is built from the middle image alone.
        return if (asset.startURL != null && asset.endURL != null) { // 3 parti: start + mid + end
            FrameImageGroup(
                loadImageSource(asset.startURL!!),
                loadImageSource(asset.midURL),
                asset.mode.toTileMode(),
                loadImageSource(asset.endURL!!)
            )
        } else { // sola parte centrale: midURL
            FrameImageGroup(loadImageSource(asset.midURL), asset.mode.toTileMode())
        }
    }

    private fun loadImageSource(uriString: String): ImageSource =
        ImageSource.create(manager.getFile(uriString))

    /**
     * Each of the four sides resolves its files here, so calling this twice loads every image
     * source again.
     */
    fun toFrameAsset() = FrameAsset(
        buildFrameId(),
        CustomPatchFrameAsset(
            customFrame.style.toLayoutMode(),
            buildImageGroup(CustomFrame.Asset.Position.TOP),
            buildImageGroup(CustomFrame.Asset.Position.LEFT),
            buildImageGroup(CustomFrame.Asset.Position.RIGHT),
            buildImageGroup(CustomFrame.Asset.Position.BOTTOM)
        ),
        customFrame.relativeScale
    )

    fun toFrameItem() = FrameItem(buildFrameId(), 0, loadImageSource(customFrame.cover))
}
