/*
 * Decides whether the email invitation should show. It shows when the user has no emails, or when
 * any email is still validating or not yet validated, and only while the ValidationStatus reports
 * isEnabled. createVisibilityTransformer wraps this check as an Rx transformer that maps each
 * incoming email list to one Boolean.
 */
package app.zalleria

import com.gallavio.profile.model.Email
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

internal class ZalleRiaVisibility {

    companion object {
        private fun isEditable(customization: ValidationStatus): Boolean {
            return customization.isEnabled
        }

        private fun shouldShowInvitation(
            emails: List<Email>,
            customization: ValidationStatus
        ): Boolean {
            // isEnabled is read again for each email list, so a change in it takes effect on the
            // next emission.
            return (emails.isEmpty() || hasPendingValidation(emails)) && isEditable(customization)
        }

        fun hasPendingValidation(emails: List<Email>): Boolean {
            return emails.any {
                it.status == Email.Status.VALIDATING || it.status == Email.Status.NOT_YET_VALIDATED
            }
        }

        fun createVisibilityTransformer(
            customization: ValidationStatus
        ): ObservableTransformer<List<Email>, Boolean> {
            return VisibilityTransformer(customization)
        }

        private class VisibilityTransformer(
            private val customization: ValidationStatus
        ) : ObservableTransformer<List<Email>, Boolean> {
            override fun apply(upstream: Observable<List<Email>>): ObservableSource<Boolean> {
                return upstream.map {
                    shouldShowInvitation(
                        emails = it,
                        customization = customization
                    )
                }
            }
        }
    }
}
