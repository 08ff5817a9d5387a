/*
 * Stands in for an analytics connector that becomes available later through a Deferred. Until the
 * connector arrives, event logging and user-property calls are dropped. Listener registration
 * instead returns a handle that queues event names and registers with the connector once it is
 * ready. The conditional-property and property-query methods do nothing, or return empty results,
 * whether or not the connector has arrived.
 */
package inappmessaging.factory;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import analytics.AnalyticsConnector;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

public class DeferredAnalyticsConnector implements AnalyticsConnector {
    // Holds the pending Deferred until the connector becomes available, then the connector itself.
    private volatile Object delegate;

    public DeferredAnalyticsConnector(final Deferred<AnalyticsConnector> provider) {
        this.delegate = provider;
        // delegate is volatile so calls on any thread see the switch from the Deferred to the
        // connector once onProviderReady stores it.
        provider.whenAvailable(readyProvider -> onProviderReady(readyProvider));
    }

    private void onProviderReady(Provider provider) {
        this.delegate = provider.get();
    }

    @Nullable
    private AnalyticsConnector getDelegate() {
        // The field is read once into a local so that the type check and the cast use the same
        // value even if the field changes in between.
        Object delegate = this.delegate;

        if (delegate instanceof AnalyticsConnector) {
            return (AnalyticsConnector) delegate;
        }

        return null;
    }

    @Override
    public void logEvent(@NonNull String origin, @NonNull String name, Bundle parameters) {
        // Events logged before the connector is available are discarded, not buffered.
        AnalyticsConnector delegate = getDelegate();
        if (delegate != null) {
            delegate.logEvent(origin, name, parameters);
        }
    }

    @Override
    public void clearConditionalUserProperty(
            @NonNull String origin, @NonNull String name, Bundle parameters) {}

    @Override
    public void setUserProperty(@NonNull String origin, @NonNull String name, Object value) {
        AnalyticsConnector delegate = getDelegate();
        if (delegate != null) {
            delegate.setUserProperty(origin, name, value);
        }
    }

    /**
     * These query methods never consult the delegate: user properties are always empty and the
     * maximum is always zero.
     */
    @Override
    public Map<String, Object> getUserProperties(boolean includeInternalPayloads) {
        return Collections.emptyMap();
    }

    @Override
    public int getMaxUserProperties(@NonNull String origin) {
        return 0;
    }

    @Override
    public AnalyticsConnector.ListenerHandle registerListener(
            @NonNull String name, @NonNull AnalyticsConnector.ConnectorListener callback) {
        Object delegate = this.delegate;

        if (delegate instanceof AnalyticsConnector) {
            return ((AnalyticsConnector) delegate).registerListener(name, callback);
        }

        // When delegate is not a connector, it is taken to be the Deferred stored by the
        // constructor.
        @SuppressWarnings("unchecked")
        Deferred<AnalyticsConnector> provider = (Deferred<AnalyticsConnector>) delegate;
        return new DeferredListenerRegistration(name, callback, provider);
    }

    @Override
    @NonNull
    public List<AnalyticsConnector.ConditionalUserProperty> getConditionalUserProperties(
            @NonNull String origin, @NonNull String prefix) {
        return Collections.emptyList();
    }

    @Override
    public void setConditionalUserProperty(
            @NonNull AnalyticsConnector.ConditionalUserProperty conditionalUserProperty) {}

    /**
     * Handle returned while the connector is pending; its delegate becomes the real handle once
     * attach runs, and event names registered before then wait in pendingSubscriptions.
     */
    private static class DeferredListenerRegistration implements AnalyticsConnector.ListenerHandle {
        private static final Object NO_DELEGATE = new Object();
        private volatile Object delegate;
        private Set<String> pendingSubscriptions = new HashSet<>();

        private void attach(
                final String eventName,
                final AnalyticsConnector.ConnectorListener callback,
                Provider captureProvider) {
            if (delegate == NO_DELEGATE) {
                return;
            }

            // The real handle is published before the lock is taken: later registerEventNames
            // calls forward to it directly, and names queued earlier under the lock are flushed
            // below.
            AnalyticsConnector connector = (AnalyticsConnector) captureProvider.get();
            AnalyticsConnector.ListenerHandle listener = connector.registerListener(eventName, callback);
            delegate = listener;

            synchronized (this) {
                if (!pendingSubscriptions.isEmpty()) {
                    listener.registerEventNames(pendingSubscriptions);
                    // After being handed to the real handle, the set is replaced with a new one
                    // rather than cleared.
                    pendingSubscriptions = new HashSet<>();
                }
            }
        }

        @Override
        public void registerEventNames(@NonNull Set<String> topics) {
            final Object delegate = this.delegate;
            if (delegate == NO_DELEGATE) {
                return;
            }

            if (delegate != null) {
                ((AnalyticsConnector.ListenerHandle) delegate).registerEventNames(topics);
            } else {
                // Re-reading the field inside the lock closes the gap with attach: names are
                // queued only while no handle exists, and are otherwise forwarded to it.
                synchronized (this) {
                    final Object current = this.delegate;
                    if (current == null) {
                        pendingSubscriptions.addAll(topics);
                    } else if (current != NO_DELEGATE) {
                        ((AnalyticsConnector.ListenerHandle) current).registerEventNames(topics);
                    }
                }
            }
        }

        private DeferredListenerRegistration(
                final String eventName,
                final AnalyticsConnector.ConnectorListener callback,
                final Deferred<AnalyticsConnector> provider) {
            // Registration with the connector happens only in the availability callback, so the
            // constructor does no work beyond subscribing.
            provider.whenAvailable(readyProvider -> attach(eventName, callback, readyProvider));
        }
    }
}
