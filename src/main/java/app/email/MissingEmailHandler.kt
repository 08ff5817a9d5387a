/*
 * Listens to the HTTP error stream. When a missing-mandatory-email error arrives while no
 * credential check is pending and the email request screen is enabled, it sets the
 * email-request-pending flag and calls notifyConfigurationChanged. Nothing is observed until
 * observeHttpErrors is called. The subscription is held in a composite that dispose passes to
 * RxUtils.disposeAndNull, and isDisposed reports that composite's state.
 */
package app.email

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.HttpErrorHandler
import com.gallavio.client.customization.Customization
import com.gallavio.util.LogUtils
import com.gallavio.util.RxUtils
import com.gallavio.util.logError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Responsible for intercepting a missing mandatory email error and marking
 * an email request as pending.
 */
class MissingEmailHandler(
    private val configuration: Configuration,
    private val customization: Customization,
    private val httpErrorExceptionObserver: HttpErrorHandler

) : Disposable {

    companion object {
        private const val TAG = "MissingMandatoryEmailHandler"
    }

    private val disposables = CompositeDisposable()

    override fun isDisposed() = disposables.isDisposed

    override fun dispose() {
        RxUtils.disposeAndNull(disposables)
    }

    /**
     * The two configuration checks are read for each event, so their values at emission time
     * decide the outcome. distinctUntilChanged drops any error equal to the one just before it.
     */
    fun observeHttpErrors() {
        /*
            First we filter according to conditions.
            Then we set the pending email.
        */
        disposables.add(httpErrorExceptionObserver
                .httpErrors()
                .distinctUntilChanged()
                .filter { it.isMandatoryEMailNotSetError }
                .filter { !configuration.isCredCheckPending }
                .filter { customization.isEmailRequestScreenEnabled }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { markEmailRequestPending() },
                        logError()))
    }

    private fun markEmailRequestPending() {
        LogUtils.debug(TAG) { "Going to set emailRequestPending = true " }
        // The flag is set before the notify call so that the notification follows the new value.
        configuration.setEmailRequestPending(true)
        configuration.notifyConfigurationChanged()
    }
}
