package pinning

import okhttp3.HttpUrl
import java.util.Objects

/**
 * A pattern starting with "*." accepts exactly one extra label in front of the host.
 * "*.example.com" accepts "a.example.com" but not "a.b.example.com" or "example.com".
 */
internal class HostPattern(
    private val pattern: String
) {
    val isWildcard: Boolean = pattern.startsWith("*.")
    private val matchesAllHosts = pattern == "*.*"

    /**
     * If this contains a wildcard (`*`) pattern this is the host following the wildcard, otherwise
     * this is the full, literal host.
     */
    private val host: String

    init {
        val url = when {
            isWildcard -> HttpUrl.parse("http://${pattern.substring(2)}")
            else -> HttpUrl.parse("http://$pattern")
        }

        // HttpUrl.parse returns null on bad input, which turns an invalid pattern into a
        // construction failure.
        host = url?.host() ?: throw IllegalArgumentException("$pattern is not a well-formed URL")
    }

    /**
     * Check if this [HostPattern] matches/accepts the provided [hostname].
     * @param hostname The host to check (eg. `example.com`).
     * @return true if [hostname] matches this pattern.
     */
    fun matches(hostname: String): Boolean {
        return if (isWildcard) {
            val firstDot = hostname.indexOf('.')
            when {
                matchesAllHosts -> true
                else -> hostname.length - firstDot - 1 == host.length &&
                        hostname.regionMatches(firstDot + 1, host, 0, host.length)
            }
        } else {
            hostname == host
        }
    }

    /**
     * Compares the parsed host rather than the pattern text, and hashCode uses the same two fields
     * so equal patterns hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is HostPattern) {
            if (host == other.host &&
                isWildcard == other.isWildcard ) {
                return true
            }
        }

        return false
    }

    override fun hashCode(): Int {
        return Objects.hash(host, isWildcard)
    }

    override fun toString(): String {
        return "Host(pattern=$pattern)"
    }

    companion object
}
