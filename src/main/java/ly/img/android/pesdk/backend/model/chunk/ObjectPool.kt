package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Bitmap
import android.graphics.Rect
import java.util.concurrent.atomic.AtomicReferenceArray

open class ObjectPool<T>(size: Int, private val creator: () -> T) {

    /**
     * Fixed number of slots, where null means empty; atomic slots let obtain and release run
     * without a lock.
     */
    private val slots = AtomicReferenceArray<T?>(size)

    /**
     * Does nothing, so the object is not put back into the pool.
     *
     * @param o The [Object] to be discarded
     */
    fun discard(o: T) {}

    /**
     * Takes a free object from the pool, resetting it if it is [Resettable], or creates a new one.
     */
    open fun obtain(): T {
        val l: Int = slots.length()
        for (i in 0 until l) {
            // getAndSet empties the slot in one step, so two threads never receive the same
            // object.
            val o: T? = slots.getAndSet(i, null)
            if (o != null) {
                if (o is Resettable) {
                    o.reset()
                }
                return o
            }
        }
        // Pool is empty: a new object is created, so obtain never fails.
        return creator.invoke()
    }

    /**
     * This will take an object from the pool and refers it from the given pool.
     *
     *
     * Only [Recyclable], [Bitmap] or [Rect] objects can be obtained on a pooled way.
     *
     * @param pool The RecyclerPool to refer the object. If the pool gets recycled the object is recycled too.
     * @return Returns the obtained object.
     */
    fun obtainPooled(pool: RecyclerMark): T {
        val obtain: T = obtain()
        if (obtain is Recyclable) {
            // Appends to the chain by making the current tail's parent the new object, then moving
            // the tail to it.
            pool.chain.setParent(obtain as Recyclable?)
            pool.chain = obtain
        } else if (obtain is Bitmap) {
            // Bitmaps and Rects cannot hold a parent, so each is wrapped in a mark that recycles
            // it.
            val mark: RecyclerMark = RecyclerMark.Companion.obtain()
            mark.setPayload(obtain)
            pool.chain.setParent(mark)
            pool.chain = mark
        } else if (obtain is Rect) {
            val mark: RecyclerMark = RecyclerMark.Companion.obtain()
            mark.setPayload(obtain)
            pool.chain.setParent(mark)
            pool.chain = mark
        } else {
            throw NotImplementedError("Obtain with pool not supported for class:" + (obtain ?: Unit).javaClass)
        }
        return obtain
    }

    /**
     * Recycles the parent chain of a [Recyclable] and puts the object into the first free slot, if there is one.
     */
    open fun release(o: T) {
        if (o is Recyclable) {
            val mark: Recyclable? = o.getParent()
            // Detached first, so this object holds no reference into the chain being recycled.
            o.setParent(null)
            mark?.recycle()
            o.clear()
        }

        val l: Int = slots.length()
        for (i in 0 until l) {
            // Fills only an empty slot; if all slots are taken, the object is left to garbage
            // collection.
            if (slots.compareAndSet(i, null, o)) {
                break
            }
        }
    }
}
