/*
 * Exposes whether phone autofill is enabled during signup. The remote flag is read lazily on the
 * first access of signupPhoneAutofillEnabled and then reused for the life of the instance. If the
 * read throws, the customization default is used instead.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.LogUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import functional.Supplier
import remoteconfig.RemoteConfigProvider

class SignupPhoneAutofillCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfigProvider
) {

    // Remote value first; the local customization is the fallback when it can't be read
    private val enabledLazy: Lazy<Boolean> = lazy {
        try {
            remoteConfig.getBoolean(RemoteConfigKey.SignupPhoneAutofillEnabled.key)
        } catch (t: Throwable) {
            // The fallback is cached too, so a failed remote read is not retried by this instance.
            FirebaseCrashlytics.getInstance().recordException(t)
            LogUtils.logError(
                "SignupPhoneAutofillCustomization",
                ReadFailureMessage,
                t
            )
            customization.isSignupPhoneAutofillEnabledByDefault
        }
    }

    private object ReadFailureMessage : Supplier<String> {
        override fun get() = "Failed to read remote configuration"
    }

    /**
     * The first access performs the remote read, and later accesses return the same value.
     */
    val signupPhoneAutofillEnabled: Boolean
        get() = enabledLazy.value

}
