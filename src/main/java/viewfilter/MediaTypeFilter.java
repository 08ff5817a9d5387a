/*
 * Media-type filter whose texts are built by passing the media-type string as the second argument
 * of each lookup. For example, "video" is passed with the filter-type, empty-view description and
 * empty-view title keys. The same string also selects the video icon in IconViewFilter.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;

import messages.MessageLookup;

public class MediaTypeFilter extends IconViewFilter<String> {
    public MediaTypeFilter(String str) {
        super(str);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        return messageLookup.lookup("fullsourceview_filter_type", filterValue);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDescription(MessageLookup messageLookup) {
        return messageLookup.lookup("mediatype_empty_view_description", filterValue);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.MEDIA_TYPE;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getTooltip(MessageLookup messageLookup) {
        return messageLookup.lookup("mediatype_empty_view_title", filterValue);
    }
}
