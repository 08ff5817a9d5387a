// Stand-in for the IMG.LY SDK's GlSourceTileTexture (outside code, OpenGL): the loaded picture or
// video, rendered region by region into frame buffers. OpenGL and video decoding are not rebuilt:
// a picture's region is drawn from its decoded Bitmap; a video keeps its play/seek position and
// renders nothing.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect

class GlSourceTileTexture {
    private var imageSource: ImageSource? = null
    private var videoSource: VideoSource? = null
    private var picture: Bitmap? = null
    private var onContentChanged: (() -> Unit)? = null
    private var presentationTime = 0L
    private var trimStart = 0L
    private var trimEnd = -1L
    private var playing = true
    private var seeking = false

    fun setOnContentChanged(listener: () -> Unit) {
        onContentChanged = listener
    }

    fun setImageSource(source: ImageSource, exportMode: Boolean) {
        imageSource = source
        videoSource = null
        picture = null
        onContentChanged?.invoke()
    }

    fun setVideoSource(source: VideoSource, exportMode: Boolean) {
        videoSource = source
        imageSource = null
        picture = null
        onContentChanged?.invoke()
    }

    fun hasSource() = imageSource != null || videoSource != null

    fun releaseSource() {
        imageSource = null
        videoSource = null
        picture = null
    }

    /**
     * Draws the region of the source (in source pixels) over the whole target.
     * @return false when the region could not be drawn (no picture, or a video)
     */
    fun renderRegion(region: MultiRect, target: GlFrameBufferTexture, exportMode: Boolean): Boolean {
        val source = imageSource ?: return false
        val bitmap = picture ?: source.getBitmap()?.also { picture = it } ?: return false
        val content = target.getContent() ?: return false
        val src = Rect()
        region.roundOut(src)
        content.eraseColor(0)
        Canvas(content).drawBitmap(bitmap, src, Rect(0, 0, content.width, content.height), Paint(Paint.FILTER_BITMAP_FLAG))
        return true
    }

    fun isActive() = videoSource != null && playing && !seeking

    fun isMuted() = false

    fun getPresentationTime() = presentationTime

    fun updateVideoState(presentationTime: Long, isReady: Boolean) {
        if (isReady) {
            this.presentationTime = presentationTime
        }
    }

    fun startAt(presentationTime: Long) {
        this.presentationTime = presentationTime
    }

    fun seekTo(presentationTime: Long) {
        this.presentationTime = if (trimEnd >= 0) presentationTime.coerceIn(trimStart, trimEnd) else presentationTime.coerceAtLeast(trimStart)
    }

    fun setTrimRange(start: Long, end: Long) {
        trimStart = start
        trimEnd = end
    }

    fun pause() {
        playing = false
    }

    fun resume() {
        playing = true
    }

    fun startSeek() {
        seeking = true
    }

    fun stopSeek() {
        seeking = false
    }
}
