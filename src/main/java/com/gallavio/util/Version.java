/*
 * Holds a validated version string made of dot-separated digit groups with an optional dash
 * suffix, and orders versions numerically, part by part. parse hands creation to
 * SupplierUtils.getOrDefault with UNKNOWN as the default. compareTo ignores the suffix and treats
 * missing parts as 0. equals and hashCode follow the same rule, so "1.2", "1.2.0" and "01.2-beta"
 * are all equal.
 */
package com.gallavio.util;

/**
 * Represents a version number following the format "x0.x1...xn[-suffix]"
 * x's are supposed to be digits.
 */
public class Version implements Comparable<Version> {

    /**
     * "00.0.0" compares equal to "0" and to any version made only of zero parts.
     */
    public static final Version UNKNOWN = new Version("00.0.0");
    private String version;

    private Version(String version) {

        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }

        // "1.2.3-rc1" passes. "1..2", "1.2-" and "v1" fail, since the suffix needs at least one
        // character after the dash.
        if (!version.matches("[0-9]+(\\.[0-9]+)*(-.+)?")) {

            throw new IllegalArgumentException("Invalid version format " + version);
        }

        this.version = version;
    }

    public static Version parse(String version) {

        return SupplierUtils.getOrDefault(() -> create(version), UNKNOWN);

    }

    private static Version create(String version) throws Exception {
        return new Version(version);
    }

    @Override
    public int compareTo(Version other) {
        // Any version sorts above null.
        if(other == null)
            return 1;

        String source = getVersion();
        String target = other.getVersion();

        // Everything from the first dash on is dropped, so "1.2-a-b" compares as "1.2".
        String sourcePart = getVersion().indexOf("-") != -1 ? getVersion().substring(0, getVersion().indexOf("-") ) : source;
        String targetPart = other.getVersion().indexOf("-") != -1 ? other.getVersion().substring(0, other.getVersion().indexOf("-") ) : target;

        String[] sourceSplit = sourcePart.split("\\.");
        String[] targetSplit = targetPart.split("\\.");
        // For "1.2" against "1.2.1", three parts are compared, and the missing third part counts
        // as 0, giving -1.
        int partsToCompare = Math.max(sourceSplit.length, targetSplit.length);

        for(int i = 0; i < partsToCompare; i++) {
            // The regex bounds no group length, so a group above 2147483647 makes parseInt throw
            // NumberFormatException.
            int sourceNumber = (i < sourceSplit.length)?Integer.parseInt(sourceSplit[i]):0;
            int targetNumber = (i < targetSplit.length)?Integer.parseInt(targetSplit[i]):0;
            if(sourceNumber < targetNumber)
                return -1;
            if(sourceNumber > targetNumber)
                return 1;
        }
        return 0;
    }

    public final String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        // An exact class match is required, so subclasses never equal a Version.
        if(Version.class != o.getClass())
            return false;

        return compareTo((Version) o) != 0 ? false : true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the suffix, leading zeros and trailing zero parts are ignored.
        String part = version.indexOf("-") != -1 ? version.substring(0, version.indexOf("-")) : version;
        String[] split = part.split("\\.");
        int end = split.length;
        while (end > 0 && split[end - 1].matches("0+")) end--;
        int hash = 1;
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + split[i].replaceFirst("^0+(?=.)", "").hashCode();
        }
        return hash;
    }


    @Override
    public String toString() {
        return getVersion();
    }
}
