/*
 * Keeps two results of c(), passes the second to b when loaded, and exposes the first.
 */
package version

object Versions {
    private val PRIMARY = wj.b_2.d_2.c()

    private val SECONDARY = wj.b_2.d_2.c()

    init {
        wj.b_2.d_2.b(SECONDARY)
    }

    fun getPrimary() = PRIMARY
}
