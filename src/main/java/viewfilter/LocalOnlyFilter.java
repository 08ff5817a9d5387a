/*
 * Filter holding a boolean, boxed for the base class, that reports LOCAL_ONLY as its type and
 * inherits everything else.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;

public class LocalOnlyFilter extends IconViewFilter<Boolean> {
    public LocalOnlyFilter(boolean z) {
        super(Boolean.valueOf(z));
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.LOCAL_ONLY;
    }
}
