/*
 * Reports one import to analytics. logImport builds a params bundle holding the mode (manual or
 * automatic) and an item value taken from the plugin's name, then passes it to the injected
 * tracker under the import event.
 */
package app.analytics.events;

import analytics.monitor.AnalyticsExtras;
import analytics.monitor.AnalyticsMonitor;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;

public class ImportEventLogger {
    private final AnalyticsMonitor tracker;

    public ImportEventLogger(AnalyticsMonitor tracker) {
        this.tracker = tracker;
    }

    private AnalyticsExtras buildParams(boolean isManual, RefreshablePlugin plugin) {
        AnalyticsExtras params = new AnalyticsExtras();
        params.putValue(ExtraKey.MODE, isManual ? ExtraValue.IMPORT_MANUAL : ExtraValue.IMPORT_AUTO);
        // The name is mapped by a different AnalyticsExtras class than the imported one, reached
        // through its companion. A null plugin throws here before anything is tracked.
        params.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraValueForSource(plugin.getName()));
        return params;
    }

    public void logImport(boolean isManual, RefreshablePlugin plugin) {
        tracker.trackEvent(Event.IMPORT, buildParams(isManual, plugin));
    }
}
