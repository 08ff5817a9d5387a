/*
 * Favorites filter whose texts ignore its Boolean value. The label is the "favorite" entry of the
 * filter-type message. The description and tooltip are favorite empty-view messages built with the
 * filterFactory's name, so they depend on the factory having been wired by createFilter.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;

import messages.MessageLookup;

public class FavoriteFilter extends IconViewFilter<Boolean> {
    public FavoriteFilter(Boolean bool) {
        super(bool);
    }

    /**
     * The same label is returned whether the held value is true or false.
     */
    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        return messageLookup.lookup("fullsourceview_filter_type", "favorite");
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDescription(MessageLookup messageLookup) {
        return messageLookup.lookup("favorite_empty_view_description", filterFactory.getName());
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.FAVORITE;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getTooltip(MessageLookup messageLookup) {
        return messageLookup.lookup("favorite_empty_view_title", filterFactory.getName());
    }
}
