/*
 * Shared-items filter whose texts ignore its Boolean value. The label is the "shared" entry of the
 * filter-type message. The description and tooltip are shared empty-view messages built with the
 * filterFactory's name, so they need the factory wiring done in createFilter.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;

import messages.MessageLookup;

public class SharedFilter extends IconViewFilter<Boolean> {
    public SharedFilter(Boolean bool) {
        super(bool);
    }

    /**
     * The same label is returned whether the held value is true or false.
     */
    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        return messageLookup.lookup("fullsourceview_filter_type", "shared");
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDescription(MessageLookup messageLookup) {
        return messageLookup.lookup("shared_empty_view_description", filterFactory.getName());
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.SHARED;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getTooltip(MessageLookup messageLookup) {
        return messageLookup.lookup("shared_empty_view_title", filterFactory.getName());
    }
}
