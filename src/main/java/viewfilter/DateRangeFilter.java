/*
 * Filter carrying a DateRange that reports DATE_RANGE as its type and inherits every other
 * behaviour from IconViewFilter.
 */
package viewfilter;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.filters.ViewFilter;

public class DateRangeFilter extends IconViewFilter<DateRange> {
    public DateRangeFilter(DateRange dateRange) {
        super(dateRange);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.DATE_RANGE;
    }
}
