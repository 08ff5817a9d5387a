/*
 * ObjectPool.obtain calls reset before handing out a pooled object again.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Resettable {

    fun reset()

}
