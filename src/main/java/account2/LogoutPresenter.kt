/*
 * Records a forced logout from the server as one analytics event through the injected monitor.
 */
package account2

import analytics.monitor.AnalyticsMonitor
import com.gallavio.analytics.constants.Event
import messages.MessageLookup

class LogoutPresenter(
    private val monitor: AnalyticsMonitor,
    private val localization: MessageLookup,
) : AlertPresenter {
    override fun onForcedLogout() {
        monitor.logEvent(Event.LOGOUT_FROM_SERVER)
    }
}
