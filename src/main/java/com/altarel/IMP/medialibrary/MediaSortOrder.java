package com.altarel.IMP.medialibrary;

import java.util.Comparator;

/**
 * The order of a library query: by one property's value, ascending or descending; entities
 * without the value come last.
 */
public class MediaSortOrder implements Comparator<MediaEntity> {

    private final MediaProperty property;
    private final boolean ascending;

    public MediaSortOrder(MediaProperty property, boolean ascending) {
        this.property = property;
        this.ascending = ascending;
    }

    public MediaProperty getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** The entity class whose table holds the property; null for the queried table. */
    public Class<?> getEntityClass() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(MediaEntity e1, MediaEntity e2) {
        Object v1 = e1.getValueForProperty(property);
        Object v2 = e2.getValueForProperty(property);
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : 1) : -1;
        }
        int order = ((Comparable<Object>) v1).compareTo(v2);
        return ascending ? order : -order;
    }
}
