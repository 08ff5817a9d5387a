/*
 * Filter holding a boolean, boxed for the generic IconViewFilter base, that reports
 * ALREADY_UPLOADED as its type and inherits all other behaviour, including its icon.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;

public class AlreadyUploadedFilter extends IconViewFilter<Boolean> {
    public AlreadyUploadedFilter(boolean z) {
        super(Boolean.valueOf(z));
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.ALREADY_UPLOADED;
    }
}
