/*
 * Gives three bandwidth saver states as constants, each carrying its own Int from ResourceIds in
 * resId.
 */
package com.gallavio.analytics.constants

import app.analytics.ResourceIds

enum class AppInfoValue(val resId: Int) {
    BANDWIDTH_SAVER_STATUS_OFF(ResourceIds.bandwidthSaverStatusOff),
    BANDWIDTH_SAVER_STATUS_WIFI_LARGE_ITEMS(ResourceIds.bandwidthSaverStatusWifiLargeItems),
    BANDWIDTH_SAVER_STATUS_WIFI_ONLY(ResourceIds.bandwidthSaverStatusWifiOnly)
}
