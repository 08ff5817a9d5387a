package com.gallavio.client.source.filters;

import java.util.ArrayList;
import java.util.List;

/**
 * The view filters of one full source view, at most one per filter type. A newer filter of a
 * type replaces the older one; the current filter is the newest one that is still active.
 */
public class ViewFilters {

    private final List<ViewFilter> filters = new ArrayList<>();

    public synchronized ViewFilter getCurrent() {
        for (int i = filters.size() - 1; i >= 0; i--) {
            if (filters.get(i).isActive()) {
                return filters.get(i);
            }
        }
        return null;
    }

    public synchronized void add(ViewFilter filter) {
        remove(filter.getType());
        filters.add(filter);
    }

    public synchronized void remove(ViewFilter.ID id) {
        filters.removeIf(filter -> filter.getType() == id);
    }

    public synchronized void deactivateAll() {
        for (ViewFilter filter : filters) {
            filter.setActive(false);
        }
    }

    public synchronized void clear() {
        filters.clear();
    }

    public synchronized ViewFilter getFilter(ViewFilter.ID id) {
        for (ViewFilter filter : filters) {
            if (filter.getType() == id) {
                return filter;
            }
        }
        return null;
    }

    /** The value of the active filter of that type, or null when there is none. */
    public synchronized Object getValue(ViewFilter.ID id) {
        ViewFilter filter = getFilter(id);
        return filter != null && filter.isActive() ? filter.getFilterValue() : null;
    }
}
