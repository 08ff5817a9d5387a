package app.media4

/**
 * Something that can be drawn and can report a count.
 */
interface Drawable2 {
    fun draw()
    fun getMode(): Int
    fun getCount(): Int
}
