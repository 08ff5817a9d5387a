/*
 * Keeps two persistent flags in the store, one for whether authentication start was reported and
 * one for whether login or signup was reported. The first flag gates the login or signup event.
 * reportAuthenticationStarted must run before reportLoginOrSignup, or the latter logs nothing.
 * observeLoginOrSignup reads both flags asynchronously and emits true only while authentication
 * has started and no login or signup has been reported. A missing key counts as false.
 */
package app.analytics.events

import app.analytics.AnalyticsHolder
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import io.reactivex.Single
import analytics.monitor.AnalyticsMonitor
import app.store.Store

/**
 * Class responsible of tracking authenticationStarted and login/signup events
 */
class AuthenticationReporter(
    private val store: Store = Controller.getInstance().store,
    private val analyticsMonitor: AnalyticsMonitor = AnalyticsHolder.monitor
) {

    fun reportLoginOrSignup(event: Event) {
        // If authentication start was never reported, the event is dropped and the login or signup
        // flag stays unset.
        val reportedAuthenticationStarted: Boolean =
            store.getOrDefault(STORE_KEY_REPORTED_AUTHENTICATION_STARTED, Boolean::class.java, false)
        if (reportedAuthenticationStarted) {
            analyticsMonitor.logEvent(event)
            store.put(STORE_KEY_REPORTED_LOGIN_OR_SIGNUP, true)
        }
    }

    fun reportAuthenticationStarted() {
        analyticsMonitor.logEvent(Event.AUTHENTICATION_STARTED)
        store.put(STORE_KEY_REPORTED_AUTHENTICATION_STARTED, true)
    }

    fun observeLoginOrSignup(): Single<Boolean> {
        // toSingle(false) turns a missing value into false. Example: started=true and
        // loginOrSignup=false emit true, and after reportLoginOrSignup the result is false.
        return store.getAsync(STORE_KEY_REPORTED_AUTHENTICATION_STARTED, Boolean::class.java)
            .toSingle(false)
            .flatMap { authenticationStartedReported: Boolean ->
                store.getAsync(STORE_KEY_REPORTED_LOGIN_OR_SIGNUP, Boolean::class.java)
                    .toSingle(false)
                    .map { loginOrSignupReported: Boolean ->
                        !loginOrSignupReported && authenticationStartedReported
                    }
            }
    }

    companion object {

        /**
         * Injects only the monitor and keeps the default Controller store. JvmStatic lets Java
         * call it as a static method.
         */
        @JvmStatic
        fun create(analyticsMonitor: AnalyticsMonitor): AuthenticationReporter =
            AuthenticationReporter(analyticsMonitor = analyticsMonitor)

        private const val STORE_KEY_REPORTED_AUTHENTICATION_STARTED = "REPORTED_AUTHENTICATION_STARTED"
        private const val STORE_KEY_REPORTED_LOGIN_OR_SIGNUP = "REPORTED_LOGIN_OR_SIGNUP"
    }
}
