/*
 * Artist filter whose label is the artist string itself, except the exact literal "Various
 * Artists", which is replaced by a localized page title.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;

import messages.MessageLookup;

public class ArtistsFilter extends IconViewFilter<String> {
    public ArtistsFilter(String str) {
        super(str);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        // Comparing from the literal side means a null filterValue skips the lookup and returns
        // null.
        if ("Various Artists".equals(filterValue)) {
            return messageLookup.getMessage("various_artists_page_title");
        }
        return filterValue;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.ARTISTS;
    }
}
