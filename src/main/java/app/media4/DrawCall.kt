/*
 * Describes one draw: its GL primitive mode, vertex count, and issuing call.
 */
package app.media4

interface DrawCall {
    fun draw()
    fun getMode(): Int
    fun getCount(): Int
}
