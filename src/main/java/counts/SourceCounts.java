/*
 * Immutable value of three counts made through of; equals and hashCode both use all three fields,
 * so instances can serve as map keys or be compared to detect that a count changed.
 */
package counts;

/**
 * The item counts of one source: secured (pending uploads) and unsecured items. Equal when all
 * three values are equal.
 */
public class SourceCounts {

    private final int sourceId;
    private final int securedCount;
    private final int unsecuredCount;

    private SourceCounts(int sourceId, int securedCount, int unsecuredCount) {
        this.sourceId = sourceId;
        this.securedCount = securedCount;
        this.unsecuredCount = unsecuredCount;
    }

    public static SourceCounts of(int sourceId, int securedCount, int unsecuredCount) {
        return new SourceCounts(sourceId, securedCount, unsecuredCount);
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getSecuredCount() {
        return securedCount;
    }

    public int getUnsecuredCount() {
        return unsecuredCount;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null.
        if (!(o instanceof SourceCounts)) {
            return false;
        }
        SourceCounts other = (SourceCounts) o;
        return sourceId == other.sourceId && securedCount == other.securedCount
                && unsecuredCount == other.unsecuredCount;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31; e.g. (1, 2, 3) gives (1*31+2)*31+3 = 1026. Int
        // overflow just wraps.
        return (sourceId * 31 + securedCount) * 31 + unsecuredCount;
    }
}
