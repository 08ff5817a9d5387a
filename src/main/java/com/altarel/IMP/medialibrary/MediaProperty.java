package com.altarel.IMP.medialibrary;

/**
 * A named property of a media entity. Properties are compared by identity; hash places them in
 * PropertyMap and PropertySet, and mask is the bit a change mask sets for the property.
 */
public final class MediaProperty {

    public final int hash;

    private final String name;

    private final long mask;

    public MediaProperty(String name, long mask) {
        this.name = name;
        this.mask = mask;
        int h = name.hashCode();
        // Spreads the high bits down, since the tables index with the low bits only.
        this.hash = h ^ (h >>> 16);
    }

    public String getName() {
        return name;
    }

    /** The column of the library's tables that stores the property. */
    public String getColumnName() {
        return name;
    }

    public long getMask() {
        return mask;
    }

    @Override
    public String toString() {
        return name;
    }
}
