// Stand-in for the IMG.LY SDK's AspectOption (outside code): a list entry that stands for several
// crop aspects, one of them selected.
package ly.img.android.pesdk.ui.panels.item

interface AspectOption<T> {
    /**
     * The ids of all aspects of this entry.
     */
    val ids: Set<String>

    fun selectById(id: String)

    /** The same, under the name the transform tool calls. */
    fun selectId(id: String) = selectById(id)
}
