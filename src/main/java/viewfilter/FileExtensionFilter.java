/*
 * File-extension filter whose label comes from the ExtensionsFilter's own visible name rather than
 * the message table. The description is a fixed message, and the tooltip is a pair message built
 * with the filterFactory's name.
 */
package viewfilter;

import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.source.filters.ViewFilter;

import messages.MessageLookup;

public class FileExtensionFilter extends IconViewFilter<ExtensionsFilter> {
    public FileExtensionFilter(ExtensionsFilter extensionsFilter) {
        super(extensionsFilter);
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        // Needs no lookup; the ExtensionsFilter object supplies its own display text.
        return filterValue.getVisibleName();
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDescription(MessageLookup messageLookup) {
        return messageLookup.getMessage("fileextension_empty_view_description");
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.FILE_EXTENSION;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getTooltip(MessageLookup messageLookup) {
        // Unlike the description, the tooltip depends on filterFactory, so it needs the wiring
        // done in createFilter.
        return messageLookup.getPairMessage("fileextension_empty_view_title", this.filterFactory.getName());
    }
}
