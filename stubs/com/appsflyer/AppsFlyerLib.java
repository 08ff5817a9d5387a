package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution SDK: it keeps the key, the listeners, the additional
 * data and the tracked events in memory and sends nothing anywhere. No attribution ever
 * arrives, so the listeners are never called.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private boolean tracking;
    private boolean debugLog;
    private final List<AppsFlyerConversionListener> listeners = new ArrayList<>();
    private final Map<String, Object> additionalData = new HashMap<>();
    private final List<String> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    public synchronized void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        listeners.add(listener);
    }

    public synchronized void startTracking(Application application) {
        tracking = devKey != null;
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public synchronized void setAdditionalData(Map<String, Object> data) {
        additionalData.putAll(data);
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (tracking) {
            trackedEvents.add(eventName);
        }
    }
}
