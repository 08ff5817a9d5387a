/*
 * Confirms an email token: it checks connectivity, shows a progress dialog on the main thread,
 * sends the token to the email client on the io scheduler, and handles the result on the main
 * thread. On success it shows a snackbar whose button opens account settings. On failure it opens
 * account settings and posts a toast. The progress handle is the only state shared between showing
 * and dismissing the dialog.
 */
package app.email

import app.platform.FeatureFlags
import app.screen.ScreenNavigator
import app.screen.ScreenView
import com.gallavio.client.controller.Controller
import com.gallavio.platform.DialogManager
import com.gallavio.profile.model.Email
import email.EmailClient
import messages.MessageLookup
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The Presenter in charge for handling of Email Confirmation view.
 */
class EmailConfirmationPresenter(private val screen:ScreenView, private val userEmailRepository: EmailClient,
                                 private val displayManager: ScreenNavigator, private val localization: MessageLookup,
                                 private val dialogManager:DialogManager, private val networkStatus: FeatureFlags) {

    /**
     * When offline this shows a message and returns false, so the filter in confirmEmail drops the
     * token and the stream completes with no dialog and no request.
     */
    private fun ensureNetwork(): Boolean {
        if (networkStatus.isConnected()) {
            return true
        } else {
            dialogManager.showMessage(
                    screen,
                    localization.getString("email_validation_confirm_no_network_message"))
            return false
        }
    }

    /**
     * The throwable is not inspected; every failure gets the same navigation and toast.
     */
    private fun showGenericError(e1: Throwable) {
        openAccountSettings()
        displayManager.postToast(localization.getString("email_validation_confirm_generic_error_message"))
    }

    /**
     * The confirmed email is not used; the snackbar text comes from fixed keys.
     */
    private fun showConfirmedSnackbar(email: Email) {
        displayManager.showSnackbarOnScreen(
                screen,
                localization.getString("email_validation_confirm_snackbar_text"),
                localization.getString("email_validation_confirm_snackbar_button"),
                Runnable { openAccountSettings() },
                null)
    }

    private fun dismissProgress() {
        this.progressDialog?.dismiss()
    }

    private fun openAccountSettings() {
        displayManager.showScreenById(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID)
    }

    /**
     * Replaces any earlier handle, so dismissProgress can only dismiss the latest dialog.
     */
    private fun showProgress() {
        this.progressDialog = this.dialogManager
                .showIndeterminateProgress(screen, null,
                        localization.getString("common_please_wait"))
    }

    private var progressDialog: DialogManager.ProgressHandle? = null

    /**
     * The filter runs on the caller's thread, before the first observeOn, so the no-network
     * message is shown from that thread.
     */
    fun confirmEmail(token: String) {
        Observable.just(token)
            .filter{ensureNetwork()}
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext{showProgress()}
            .observeOn(Schedulers.io())
            .flatMapSingle { token -> userEmailRepository.confirmEmail(token)} // Single<Email>
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally{dismissProgress()} // runs after completion, error or dispose
            .subscribe(::showConfirmedSnackbar, ::showGenericError)
    }

}
