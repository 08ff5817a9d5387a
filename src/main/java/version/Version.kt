/*
 * An integer-part version whose shared CURRENT is 1.0.3.
 */
package version

class Version(vararg numbers: Int) : wj.a_2(*numbers) {
    companion object {
        @JvmField
        val CURRENT = Version(1, 0, 3)

        private val EMPTY = Version()
    }
}
