package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.Collections
import java.util.IdentityHashMap

class RecyclerMark : Recyclable {
    // Last element of the chain of recyclables hanging off this mark
    var chain: Recyclable = this
    private var payload: Any? = null
    private var parent: Recyclable? = null

    /** Objects recycled together with this mark (each once). */
    val recyclables: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())

    fun track(recyclable: Any) {
        recyclables.add(recyclable)
    }

    fun register(recyclable: Any) = track(recyclable)

    /** Makes the recyclable, already set as parent of the chain's end, the new end of the chain. */
    fun add(recyclable: Recyclable) {
        chain = recyclable
    }

    override fun clear() {
        payload = null
        chain = this
        recyclables.clear()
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
        recyclables.forEach { (it as? Recyclable)?.recycle() }
        recyclables.clear()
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
