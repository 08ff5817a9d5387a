/*
 * Warms Glide's download cache with the covers and asset files of every active photo editor
 * package, and fetches single files on demand. preloadAssets walks the packages, then their frames
 * and stickers. Each URL goes through preloadAsset, which submits a download-only request and
 * returns without waiting for it.
 */
package preload

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.gallavio.photoeditorpackage.model.CustomFrame
import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages
import com.gallavio.photoeditorpackage.model.CustomSticker
import app.photoeditor.AssetLoader
import java.io.File

internal class PhotoEditorAssetPreloader(private val context: Context) : AssetLoader {
    private fun preloadAsset(uriString: String): FutureTarget<File> =
        Glide.with(context).downloadOnly().load(uriString).submit()

    private fun preloadFrame(frame: CustomFrame) {
        preloadAsset(frame.cover)

        // The mid URL is always requested; the start and end URLs only when present.
        frame.assets.forEach {
            it.startURL?.let { preloadAsset(it) }
            preloadAsset(it.midURL)
            it.endURL?.let { preloadAsset(it) }
        }
    }

    private fun preloadSticker(sticker: CustomSticker) {
        preloadAsset(sticker.cover)

        sticker.assets.forEach {
            preloadAsset(it.url)
        }
    }

    override fun preloadAssets(packages: CustomPhotoEditorPackages) {
        packages.packages?.let { cpeps ->
            cpeps.forEach {
                if (it.isActive) {
                    it.frames.forEach {
                        preloadFrame(it)
                    }

                    it.stickers.forEach {
                        preloadSticker(it)
                    }
                }
            }
        }
    }

    /**
     * get() blocks the calling thread until the file is downloaded or cached, and throws if the
     * load fails.
     */
    override fun loadFile(uriString: String): File = preloadAsset(uriString).get()
}
