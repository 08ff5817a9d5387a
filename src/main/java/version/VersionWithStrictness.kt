package version

class VersionWithStrictness(
        versionArray: IntArray,
        private val strict: Boolean
) : wj.a_2(*versionArray) {
    companion object {
        @JvmField
        val REFERENCE_VERSION = VersionWithStrictness(1, 4, 2)

        private val EMPTY = VersionWithStrictness()
    }

    /**
     * Number lists without a flag are lenient.
     */
    constructor(vararg numbers: Int) : this(numbers, false)

    // 1.0 is never supported; otherwise strict mode defers to f(), the lenient mode
    // accepts the same major version with at most one minor version ahead
    fun isSupported(): Boolean = when {
        a() == 1 && b() == 0 -> false
        strict -> f(REFERENCE_VERSION)
        else -> a() == REFERENCE_VERSION.a() && b() <= REFERENCE_VERSION.b() + 1
    }
}
