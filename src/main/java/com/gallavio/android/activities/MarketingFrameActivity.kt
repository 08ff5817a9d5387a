/*
 * Base for fragment-backed marketing screens: it reports main-action and exit events to the shared
 * analytics monitor and leaves frame setup and back handling to subclasses.
 */
package com.gallavio.android.activities

import app.analytics.AnalyticsHolder
import com.gallavio.analytics.constants.Event

abstract class MarketingFrameActivity(layoutId: Int) : BaseFragment(layoutId) {

    fun trackMarketingMainAction() {
        AnalyticsHolder.monitor.trackEvent(Event.MARKETING_FRAMES_MAIN_ACTION)
    }

    fun trackMarketingExit() {
        AnalyticsHolder.monitor.trackEvent(Event.MARKETING_FRAMES_EXIT)
    }

    abstract fun setupFrames()
    abstract fun onBackPressed(): Boolean
}
