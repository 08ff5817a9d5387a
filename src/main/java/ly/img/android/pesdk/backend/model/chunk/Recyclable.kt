/*
 * Objects linked through parents and recycled together, with clear wiping their state.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Recyclable {

    fun clear()
    fun setParent(parent: Recyclable?)
    fun getParent(): Recyclable?
    fun recycle()
}
