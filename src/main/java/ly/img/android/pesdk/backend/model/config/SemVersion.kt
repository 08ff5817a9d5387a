/*
 * Holds a major.minor.patch version and orders versions field by field, with parse turning loosely
 * formatted strings into instances. compareTo checks major, then minor, then patch, and returns
 * -1, 1 or 0. equals and hashCode use the same three numbers, so equal versions also compare as 0.
 */
package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

class SemVersion(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<SemVersion> {
    override fun compareTo(other: SemVersion): Int {
        if (major < other.major) return -1
        if (major > other.major) return 1
        if (minor < other.minor) return -1
        if (minor > other.minor) return 1
        return if (patch < other.patch) -1 else if (patch > other.patch) 1 else 0
    }

    fun getMajor(): Int {
        return major
    }

    fun getMinor(): Int {
        return minor
    }

    fun getPatch(): Int {
        return patch
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SemVersion) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        return if (patch != other.patch) false else true
    }

    override fun hashCode(): Int {
        var result: Int = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        return "SemVersion(major=$major, minor=$minor, patch=$patch)"
    }

    companion object {
        /**
         * Matches the first run of digits, then up to two more digit groups, each optionally
         * preceded by a dot and possibly empty; find ignores text around the match, so
         * "v2.10-beta" yields 2, 10 and an empty patch.
         */
        val pattern: Regex  = "([0-9]+)[.]?([0-9]*)[.]?([0-9]*)".toRegex()

        @JvmStatic
        @Throws(ParseException::class)
        fun parse(version: String): SemVersion? {
            val result: MatchResult? = pattern.find(version)
            var major = 0
            var minor = 0
            var patch = 0
            if (result != null) {
                val (_, vMajor, vMinor, vPatch) = result.groupValues
                // Prefixing "0" makes an empty group parse as 0, so "123" becomes 123.0.0; a digit
                // run too long for Int still throws NumberFormatException.
                major = Integer.parseInt("0$vMajor")
                minor = Integer.parseInt("0$vMinor")
                patch = Integer.parseInt("0$vPatch")
            } else {
                // Reached only when the string contains no digit at all.
                throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
            }
            return SemVersion(major, minor, patch)
        }
    }


}
