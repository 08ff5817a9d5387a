package termsconditions

import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.HttpErrorHandler
import com.gallavio.util.LogUtils
import com.gallavio.util.RxUtils
import com.gallavio.util.logError
import functional.Supplier
import io.reactivex.disposables.Disposable
import terms.TermsAcceptance
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TermsAndConditionsHandler(
    private val configuration: Configuration,
    private val termsAndConditionsRepository: Supplier<TermsAcceptance>,
    private val httpErrorExceptionObserver: HttpErrorHandler,
) : Disposable {

    private val disposables = CompositeDisposable()

    private fun resetTermsRepository() {
        LogUtils.info(TAG) { "Going to reset terms and conditions repository" }
        termsAndConditionsRepository.get().reset()
    }

    /**
     * Resets the terms repository (the one the server's version calls for when the error comes)
     * on each mandatory-terms error, except while a credential check
     * is pending. Consecutive equal errors trigger only one reset.
     */
    fun startObserving() {
        disposables.add(httpErrorExceptionObserver.httpErrors()
            .distinctUntilChanged()
            .filter { it.isMandatoryTermsAndConditionNotAcceptedError() }
            .filter { !configuration.isCredCheckPending }
            .observeOn(Schedulers.io())
            .subscribe(
                { resetTermsRepository() },
                logError()
            ))
    }

    /**
     * Ends the subscription started by startObserving.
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
