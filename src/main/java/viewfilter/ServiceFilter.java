/*
 * Service filter whose label is an action-bar message chosen by the navigator's item count, with
 * ${SERVICE_NAME} replaced by the service name. The tooltip switches to an importing variant while
 * the controller's navigation reports an import pending for this service and the filterFactory's
 * pending origins.
 */
package viewfilter;

import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

import services.ExternalService;

public class ServiceFilter extends IconViewFilter<ExternalService> {
    public ServiceFilter(ExternalService externalService) {
        super(externalService);
    }

    /**
     * Label, tooltip and the inherited icon all read the service's name, so a null service fails
     * here.
     */
    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getDisplayLabel(MessageLookup messageLookup) {
        return StringUtils.replace(messageLookup.getIndexedMessage("actionbar_items_filtered_with_service", navigator.getItemCount()), "${SERVICE_NAME}", filterValue.getName());
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public ViewFilter.ID getType() {
        return ViewFilter.ID.SERVICE;
    }

    @Override // com.gallavio.client.source.filters.ViewFilter
    public String getTooltip(MessageLookup messageLookup) {
        String str;
        // Both variants are pair messages built with the filterFactory's name, then get the same
        // ${SERVICE_NAME} substitution below.
        if (this.controller.getNavigation().isImportPending(this.filterValue, this.filterFactory.getPendingOrigins())) {
            str = messageLookup.getPairMessage("source_placeholder_fullview_servicetext_importing", this.filterFactory.getName());
        } else {
            str = messageLookup.getPairMessage("source_placeholder_fullview_servicetext", this.filterFactory.getName());
        }
        return StringUtils.replace(str, "${SERVICE_NAME}", this.filterValue.getName());
    }
}
