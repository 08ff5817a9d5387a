/*
 * Turns the Uri in LoadSettings into a decoded image or video source and classifies it.
 * startSourceLoading queues loadSource on a worker thread once the editor is ready. loadSource
 * tries an image decoder first and a video decoder after it. It then sends "LoadState.IS_READY",
 * followed by any broken or unsupported events. Which decoded source callers can see depends on
 * the current product.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

open class LoadState : ImglyState() {

    private var loadRequested: Boolean = false
    private var loadedImageSource: ImageSource? = null
    private var loadedVideoSource: VideoSource? = null
    private val settingsLazy = lazy {
        getState(LoadSettings::class.java)
    }
    private var sourceType: SourceType = SourceType.UNKNOWN

    enum class SourceType {
        UNKNOWN, BROKEN, IMAGE, VIDEO, MOTION_PHOTO
    }

    private fun isSourceTypeUnsupported(): Boolean {
        // PESDK accepts only IMAGE and VESDK only VIDEO, so MOTION_PHOTO counts as unsupported
        // under both. Any other product makes this false.
        val belongsToPESDK = product == IMGLYProduct.PESDK && sourceType != SourceType.IMAGE
        val belongsToVESDK = product == IMGLYProduct.VESDK && sourceType != SourceType.VIDEO

        return belongsToPESDK || belongsToVESDK
    }

    private fun validateSource() {
        if (sourceType == SourceType.BROKEN) {
            notifyEvent("LoadState.IMAGE_IS_BROKEN")
        }

        if (isSourceTypeUnsupported()) {
            notifyEvent("LoadState.SOURCE_IS_UNSUPPORTED")
        }
    }

    /**
     * Prefers the visible image source, then the visible video source, and returns ZERO when
     * neither exists.
     */
    val imageSize: ImageSize
        get() = imageSource?.size ?: videoSource?.size ?: ImageSize.ZERO

    val imageSource: ImageSource?
        get() = if (product == IMGLYProduct.PESDK) loadedImageSource else null

    val videoSource: VideoSource?
        get() = if (product == IMGLYProduct.VESDK) loadedVideoSource else null

    fun getSourceType(): LoadState.SourceType = this.sourceType

    private val loadSettings: LoadSettings
        get() = settingsLazy.value

    /**
     * Load the source from LoadSettings
     */
    fun loadSource() {
        loadSettings.source?.also {
            loadedImageSource = null
            sourceType = SourceType.UNKNOWN
            val imageSource = ImageSource.create(it)

            if (imageSource.isSupportedImage) {
                loadedImageSource = imageSource
                sourceType = SourceType.IMAGE
            }

            // This reads the product-gated property, not the field. Under VESDK it is null even
            // after a supported image, so the video decoder is still tried.
            if (this.imageSource == null) {
                val videoSource = VideoSource.create(it)

                if (videoSource.isSupportedVideoContainer) {
                    loadedVideoSource = videoSource
                    sourceType = SourceType.VIDEO
                }

                // The video source is kept even when its container is not supported, but
                // sourceType stays unchanged in that case.
                loadedVideoSource = videoSource
            }

            // Clearing the flag lets a later startSourceLoading call schedule a new load.
            loadRequested = false

            if (sourceType === SourceType.UNKNOWN) {
                sourceType = SourceType.BROKEN
            }
            notifyEvent("LoadState.IS_READY")
            validateSource()
            return
        }
        // With no source Uri, the type becomes BROKEN but no event is sent.
        sourceType = SourceType.BROKEN
    }

    override fun onReset() {
        super.onReset()
    }

    /**
     * If the editor is ready and loading was not requested yet, this method starts the loading of the source in a new task.
     * After the source info is loaded this state sends the event "LoadState.SOURCE_INFO".
     */
    protected fun startSourceLoading(editorShowState: EditorShowState) {
        // The flag stays set until loadSource finishes, so repeated calls queue at most one task.
        if (editorShowState.isReady() && !loadRequested) {
            loadRequested = true

            ThreadUtils.getWorker().addTask(object : ThreadUtils.NamedTask2("ImageSourcePathLoad") {
                override fun run() {
                    loadSource()
                    notifyEvent("LoadState.SOURCE_INFO")
                }
            })
        }
    }
}
