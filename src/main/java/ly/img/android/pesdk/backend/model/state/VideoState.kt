/*
 * Tracks playback state (the presentation time, a pending seek target, readiness and an active
 * flag) and announces changes as named events through notifyEvent. A presentation-time event fires
 * only when the value actually changes, while seek and next-frame requests fire on every call.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

open class VideoState : ImglyState() {
    var presentationTime: Long = 0
        private set
    private val loadState by lazy { getState(LoadState::class.java) }

    var seekTarget: Long = -1
        private set
    private var cachedDuration: Long = -1
    private var isReady = true
    /**
     * Volatile means a value written by setActive on one thread is visible to isActive on another
     * thread.
     */
    @Volatile
    private var isActive = true


    protected fun resetPresentationTime() {
        setPresentationTime(0)
    }

    fun getIsReady() = isReady

    fun setActive(isActive: Boolean) {
        this.isActive = isActive
    }

    fun setPresentationTime(presentationTime: Long) {
        if (this.presentationTime != presentationTime) {
            this.presentationTime = presentationTime
            notifyEvent("VideoState.PRESENTATION_TIME")
        }
    }

    fun requestSeek(seekTarget: Long) {
        this.seekTarget = seekTarget
        notifyEvent("VideoState.REQUEST_SEEK")
    }

    fun requestNextFrame() {
        notifyEvent("VideoState.REQUEST_NEXT_FRAME")
    }

    fun setMuted(isMuted: Boolean) {

    }

    val durationInMicroseconds: Long
        get() {
            if (cachedDuration == -1L) {
                // If there is no video source, the cache stays at -1, so the lookup is tried again
                // on the next read.
                cachedDuration = loadState.videoSource?.durationInMicroseconds ?: -1
            }
            return cachedDuration
        }

    fun isActive() = isActive
}
