package termsconditions

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.HttpErrorHandler
import com.gallavio.util.LogUtils
import com.gallavio.util.RxUtils
import com.gallavio.util.errorLogger
import io.reactivex.disposables.Disposable
import terms.TermsAcceptance
import xi.a_2

class TermsAndConditionsHandler(
    private val configuration: Configuration,
    private val termsAndConditionsRepository: TermsAcceptance,
    private val httpErrorExceptionObserver: HttpErrorHandler,
) : Disposable {

    private val disposables = io.reactivex.disposables.a_2()

    private fun resetTermsRepository() {
        LogUtils.info(TAG) { "Going to reset terms and conditions repository" }
        termsAndConditionsRepository.reset()
    }

    /**
     * Resets the terms repository on each mandatory-terms error, except while a credential check
     * is pending. Consecutive equal errors trigger only one reset.
     */
    fun observeErrors() {
        disposables.b(httpErrorExceptionObserver.httpErrors
            .distinctUntilChanged()
            .filter { it.isMandatoryTermsAndConditionNotAcceptedError() }
            .filter { !configuration.isCredCheckPending }
            .observeOn(a_2.c())
            .subscribe(
                { resetTermsRepository() },
                errorLogger()
            ))
    }

    /**
     * Ends the subscription started by observeErrors.
     */
    override fun dispose() {
        RxUtils.disposeAndNull(disposables)
    }

    override fun isDisposed() =
        disposables.isDisposed

    companion object {
        private const val TAG = "MissingTermsAndConditionsHandler"
    }
}
