/*
 * A cancellable controller whose action opens the connections screen through the source state.
 * isEnabled gates it: the configuration checkbox must be on, no source service may be importing or
 * updating, and at least one source service must exist.
 */
package com.gallavio.client.controller;

import com.gallavio.client.services.ServiceFilters;
import com.gallavio.util.LogUtils;
import services.ExternalService;

/**
 * Shows the unconnected service notification when it is enabled in the
 * configuration, there are services and none of them is importing or updating.
 */
public class UnconnectedServiceNotifier extends CancellableController {
    
    public UnconnectedServiceNotifier(Controller controller) {
        super(controller, new Action(() -> showNotification(controller)));
    }

    private boolean hasServices() {
        return !ServiceFilters.getSourceServices(controller).isEmpty();
    }

    private boolean hasServiceInProgress() {
        for (ExternalService s : ServiceFilters.getSourceServices(controller)) {
            if (isInProgress(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null service counts as idle, and because the status strings are compared from the constant
     * side, a null import status is idle too.
     */
    private boolean isInProgress(ExternalService service) {
        return service != null && ("importing".equals(service.getImportStatus())
                || "updating".equals(service.getImportStatus()));
    }

    private static void showNotification(Controller controller) {
        LogUtils.infoLazy("UnconnectedServiceNotifier", UnconnectedServiceNotifier::getMessage);
        controller.getSourceState().showMyConnections();
    }

    @Override
    public boolean isEnabled() {
        // The configuration flag is checked first, so the service list is not fetched when the
        // flag is off. Each of the two service checks fetches the list again.
        return controller.getConfiguration().isMyConnectionsCheckbox()
                && !hasServiceInProgress()
                && hasServices();
    }

    private static String getMessage() {
        return "Showing unconnected service notification";
    }
}
