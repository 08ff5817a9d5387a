package analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Firebase analytics connector in the form Firebase In-App Messaging's SDK (not
 * served) names it: the calls its DeferredAnalyticsConnector forwards. (The served
 * firebase-measurement-connector names its listener and handle otherwise and has more members.)
 */
public interface AnalyticsConnector {

    void logEvent(String origin, String name, Bundle parameters);

    void clearConditionalUserProperty(String origin, String name, Bundle parameters);

    void setUserProperty(String origin, String name, Object value);

    Map<String, Object> getUserProperties(boolean includeInternalPayloads);

    int getMaxUserProperties(String origin);

    ListenerHandle registerListener(String name, ConnectorListener callback);

    List<ConditionalUserProperty> getConditionalUserProperties(String origin, String prefix);

    void setConditionalUserProperty(ConditionalUserProperty conditionalUserProperty);

    interface ConnectorListener {
    }

    interface ListenerHandle {
        void registerEventNames(Set<String> names);
    }

    class ConditionalUserProperty {
    }
}
