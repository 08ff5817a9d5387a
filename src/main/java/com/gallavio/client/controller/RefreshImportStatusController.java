/*
 * Tracks, per external service name, which origins are being imported and which of them a refresh
 * has already touched. It posts a ServiceImportStatusChangedMessage when an import starts or an
 * origin finishes. Callers start or update imports by service. RefreshMessage events then move
 * each origin along: listed in imported, marked seen by a mode 0 refresh, then removed by a mode 1
 * or mode 2 refresh. isImportPending and hasPendingImport let callers ask whether given origins
 * are still importing.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.util.bus.BusMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.sync.refresh.RefreshablePlugin;
import messages.MessageLookup;
import services.ExternalService;
import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Keeps track of the import status of external services, updating it as
 * RefreshMessage events report the refreshed origins.
 */
public class RefreshImportStatusController implements BusListener {

    private final MessageLookup configuration;

    /**
     * Keyed by service name; entries are created lazily by stateFor and never removed.
     */
    private Map<String, ImportState> importStates = new HashMap<String, ImportState>();
    
    public RefreshImportStatusController(Controller controller) {
        configuration = controller.getSourceManager();
        controller.getConnector();

        GlobalEventBus.register(RefreshMessage.class, this);
    }

    /**
     * The first service object seen for a name is kept in its state. Later lookups with another
     * object of the same name reuse that state, and its notifications carry the first object.
     */
    private ImportState stateFor(ExternalService service) {
        if (!importStates.containsKey(service.getName())){
            ImportState result = (new ImportState(service));
            importStates.put(service.getName(), result);
            return result;
        }
        return importStates.get(service.getName());
    }

    /**
     * Handles refresh events posted to the event bus.
     */
    @Override
    public void onBusMessage(BusMessage msg) {
        if (!(msg instanceof RefreshMessage)) {
            return;
        }

        RefreshMessage refreshMsg = (RefreshMessage)msg;
        RefreshablePlugin origin = refreshMsg.getSource();
        if (origin == null) {
            return;
        }

        Vector<String> pendingIds = origin.getPendingOrigins();
        if (null == pendingIds || pendingIds.isEmpty()) {
            // there is no need to update any service
            return;
        }
        // Every state gets the same treatment from one message. A forced refresh or mode 2
        // acknowledges without notifying, whatever the mode; mode 1 acknowledges and notifies;
        // mode 0 marks origins seen; other modes change nothing.
        for (ImportState importState : importStates.values()) {
            int mode = refreshMsg.getRefreshMode();
            if (mode == 2 || refreshMsg.isForced()) {
                importState.acknowledge(pendingIds);
            } else if (mode == 1) {
                importState.acknowledgeAndNotify(pendingIds);
            } else if (mode == 0) {
                importState.markRefreshed(pendingIds);
            }
        }
    }

    /**
     * The import covers the service's item sources, the source names stored when it was turned on.
     */
    public void startImport(ExternalService service) {
        // Starting replaces the imported list with the service's item sources and posts one status
        // message per source.
        stateFor(service).start(service.getItemSources());
    }

    public boolean isImportPending(ExternalService service, Vector<String> ids) {
        return stateFor(service).hasImporting(ids);
    }

    /**
     * True if any tracked service has one of the ids importing, or imported but not yet seen by a
     * refresh.
     */
    public boolean hasPendingImport(Vector<String> ids) {
        for (ImportState importState : importStates.values()) {
            if (importState.hasUnacknowledged(ids)) {
                return true;
            }
        }
        return false;
    }

    public void updateImport(ExternalService service, Vector<String> pendingIds) {
        stateFor(service).update(service, pendingIds);
    }

    private class ImportState {
        /**
         * Whether the import of the service has been started.
         */
        boolean started = false;

        /**
         * The pending origins that have already been refreshed.
         */
        final Vector<String> seen = new Vector<String>();

        /**
         * The origins whose import is pending.
         */
        final Vector<String> imported = new Vector<String>();

        /**
         * The origins the service currently reports as importing.
         */
        final Vector<String> importing = new Vector<String>();

        private final ExternalService service;

        public ImportState(ExternalService service) {
            this.service = service;
        }

        private void notifyStatusChanged(String origin) {
            GlobalEventBus.post(new ServiceImportStatusChangedMessage(service, origin));
        }

        /**
         * Example: start with a and b sets imported to a, b and posts two messages. A mode 0
         * refresh for a then adds a to seen. A mode 1 refresh for a removes a from imported and
         * seen and posts one message for a.
         */
        public void start(Vector<String> pendingIds) {
            started = true;

            imported.clear();
            imported.addAll(pendingIds);
            for (String ids : pendingIds) {
                notifyStatusChanged(ids);
            }
        }

        public boolean hasImporting(Vector<String> origins) {
            for (String origin : origins) {
                if (importing.contains(origin) || imported.contains(origin)) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasUnacknowledged(Vector<String> origins) {
            for (String origin : origins) {
                if (importing.contains(origin) || (imported.contains(origin) && !seen.contains(origin))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An origin leaves imported only if it was also seen, so one never marked by a refresh
         * stays in imported. seen is cleared for every listed origin either way.
         */
        public void acknowledge(Vector<String> origins) {
            for (String origin : origins) {
                if (imported.contains(origin) && seen.contains(origin)) {
                    imported.remove(origin);
                }
                seen.remove(origin);
            }
        }

        public void markRefreshed(Vector<String> origins) {
            for (String origin : origins) {
                if (imported.contains(origin) && !seen.contains(origin)) {
                    seen.add(origin);
                }
            }
        }

        public void acknowledgeAndNotify(Vector<String> origins) {
            for (String origin : origins) {
                if (imported.contains(origin) && seen.contains(origin)) {
                    imported.remove(origin);
                    notifyStatusChanged(origin);
                }
                seen.remove(origin);
            }
        }

        /**
         * importing is rebuilt on each call and filled only when the status is "importing" and the
         * sources are non-null. An empty result clears started. If importing is non-empty and
         * started is false, imported is rebuilt from the refreshed origins that are importing.
         * Example: importing a, b with refreshed a, c gives imported a and seen a, c.
         */
        public void update(ExternalService updatedService, Vector<String> refreshRequiredOrgins) {
            Vector<String> updatedPendingIds = updatedService.getImportSources();
            importing.clear();
            boolean importPending = 
            		"importing".equals(updatedService.getImportStatus()) &&
            		updatedPendingIds != null;
            if (importPending) {
            	importing.addAll(updatedPendingIds);
            }
            
            // Check if we need to turn the 'started' switch on
            if (importing.isEmpty()) {
                started = false;
            } else if (!started) {
                // The import is pending: track the refreshed origins that are
                // being imported.
                imported.clear();
                for (String origin : refreshRequiredOrgins) {
                    if (importing.contains(origin)) {
                        if (!seen.contains(origin)) {
                            seen.add(origin);
                        }
                        imported.add(origin);
                    }
                }
                started = true;
            }
            // Always remember the refreshed origins.
            for (String origin : refreshRequiredOrgins) {
                if (!seen.contains(origin)) {
                    seen.add(origin);
                }
            }

        }

    }

    @Override
    public boolean isPersistent() {
        return false;
    }
}
