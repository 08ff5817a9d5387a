package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;

import io.reactivex.Single;

import java.util.Enumeration;
import java.util.Vector;

import services.ExternalService;

import schedulers.AppSchedulers;

/**
 * Utility methods for filtering and selecting external services in the UI.
 */
public class ServiceFilters {

        /**
         * Returns all services linked to at least one source.
         */
        public static Vector<ExternalService> getSourceServices(Controller controller) {
                // Always returns a Vector, which is empty when no service matches.
                Vector<ExternalService> services = controller.getServices().getAllServices();
                Vector<ExternalService> filtered = new Vector<ExternalService>();
                if (services != null) {
                        for (ExternalService service : services) {
                                if (isUsedBySource(service, controller)) {
                                        filtered.add(service);
                                }
                        }
                }
                return filtered;
        }

        /**
         * Loads the services linked to sources, subscribing on a background scheduler.
         */
		public static Single<Vector<ExternalService>> observeServices(final Controller controller) {
                return Single.fromCallable(() -> loadVisibleServices(controller))
                .subscribeOn(AppSchedulers.background());
        }

        /**
         * Finds a service by name using the local store.
         */
        public static ExternalService findServiceByName(String name, Controller controller) {
                ExternalServicesStore store = controller.getServices();
                if (store != null) {
                        return store.getService(name);
                }
                return null;
        }

        /**
         * Returns true when the service has a connection error and has sources.
         */
        public static boolean isSyncable(ExternalService service) {
                // Requires a connection error as well as import sources. A null service gives
                // false.
                return service != null && service.hasConnectionError() && hasSources(service);
        }

        /**
         * Returns true when the service is unavailable and has no sources.
         */
        public static boolean isAvailableWithoutSources(ExternalService service) {
                // Both availability checks require the service to be unavailable. They differ only
                // in whether import sources exist.
                return service != null
                                && !service.isAvailable()
                                && !hasSources(service);
        }

        /**
         * Returns true when the service is unavailable and has sources.
         */
        public static boolean isAvailableWithSources(ExternalService service) {
                return service != null
                                && !service.isAvailable()
                                && hasSources(service);
        }

        /**
         * Looks only at import sources, not item sources. The service must be non-null, which the
         * callers above check first.
         */
        public static boolean hasSources(ExternalService service) {
                Vector<String> sources = service.getImportSources();
                return sources != null && !sources.isEmpty();
        }

        private static boolean isUsedBySource(ExternalService service, Controller controller) {
                Enumeration<AbstractSource> importSourcesEnumeration = controller.getConnector().getRegisteredSources();
                while (importSourcesEnumeration.hasMoreElements()) {
                        AbstractSource source = importSourcesEnumeration.nextElement();
                        // A service counts as used when its name appears in any source's allowed
                        // extensions. The scan stops at the first match and costs one pass over
                        // all sources per service.
                        if (source.getAllowedExtensions().contains(service.getName())) {
                                return true;
                        }
                }
                return false;
        }

        private static Vector<ExternalService> loadVisibleServices(Controller controller) throws Exception {
                return getSourceServices(controller);
        }
}
