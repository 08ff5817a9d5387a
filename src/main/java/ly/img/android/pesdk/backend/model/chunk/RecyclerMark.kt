package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect

class RecyclerMark : Recyclable {
    // Last element of the chain of recyclables hanging off this mark
    var chain: Recyclable = this
    private var payload: Any? = null
    private var parent: Recyclable? = null

    override fun clear() {
        payload = null
        chain = this
    }

    override fun setParent(parent: Recyclable?) {
        this.parent = parent
    }

    override fun getParent(): Recyclable? {
        return parent
    }

    /**
     * Frees the payload by its type, then returns this mark to the pool, which recycles every
     * parent further along the chain.
     */
    override fun recycle() {
        val payload = payload
        when (payload) {
            is Rect -> RectRecycler.recycle(payload)
            is Bitmap -> payload.recycle()
        }
        this.payload = null
        release(this)
    }

    fun setPayload(payload: Any?) {
        this.payload = payload
    }

    /**
     * Shared pool of up to 10000 marks; marks released beyond that are dropped.
     */
    companion object : ObjectPool<RecyclerMark>(10000, { RecyclerMark() })
}
