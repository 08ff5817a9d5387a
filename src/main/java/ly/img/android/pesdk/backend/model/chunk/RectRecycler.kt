/*
 * Hands out Rects from a pool of 80 slots, always overwriting their bounds before returning them;
 * recycle returns one to the pool, which keeps it only if a slot is free.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler {
    private val pool: ObjectPool<Rect> =
        ObjectPool(80, { Rect() })

    @JvmStatic
    fun obtain(): Rect {
        val rect: Rect = pool.obtain()
        // Indexed assignment compiles to Rect.set(0, 0, 0, 0), clearing bounds left over from a
        // previous user.
        rect[0, 0, 0] = 0
        return rect
    }

    @JvmStatic
    fun obtainFrom(left: Int, top: Int, right: Int, bottom: Int): Rect {
        val rect: Rect = pool.obtain()
        rect[left, top, right] = bottom
        return rect
    }

    @JvmStatic
    fun obtainCopy(r: Rect): Rect {
        val rect: Rect = pool.obtain()
        rect.set(r)
        return rect
    }

    @JvmStatic
    @Synchronized
    fun recycle(rect: Rect) {
        pool.release(rect)
    }

    @JvmStatic
    @Synchronized
    fun recycleMulti(rect: MultiRect) {
        rect.recycle()
    }
}
