package com.gallavio.analytics;

/**
 * The analytics services the app can report to; AppSetup picks the enabled ones and
 * MonitorFactory builds one monitor for each.
 */
public enum AnalyticsProvider {
    Firebase,
    Swrve,
    AppsFlyer,
    Facebook
}
