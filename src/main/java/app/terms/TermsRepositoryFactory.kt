/*
 * Chooses a TermsAcceptance implementation from the server capabilities. When TERMS_ON_API is
 * supported it returns the cached repository backed by the profile terms client and the store;
 * otherwise it returns the legacy repository backed by Configuration. Every call builds a fresh
 * instance with its own TermsAndConditionsHandler.
 */
package app.terms

import app.store.Store
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.ProfilePropertiesHandler
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.UnknownSapiVersionException
import com.gallavio.termsandcondition.repository.CachedTermsAndConditionsRepository
import com.gallavio.util.LogUtils
import profile.ProfileTermsRepository
import terms.TermsAcceptance

class TermsRepositoryFactory(
    private val caps: ServerCaps,
    private val termsAndConditionsClient: ProfileTermsRepository,
    private val store: Store,
    private val configuration: Configuration,
    private val propertiesHandler: ProfilePropertiesHandler,
) {

    private val logTag = "TermsAndConditionRepositoryFactory"

    private fun createRepository(caps: ServerCaps): TermsAcceptance? {
        return try {
            // The capability check sits inside the try, so an UnknownSapiVersionException raised
            // while deciding is caught rather than propagated to the caller.
            if (caps.isSupported(ServerCaps.Feature.TERMS_ON_API)) {
                LogUtils.log(logTag) { "server supports new terms API, returning new terms repository" }
                CachedTermsAndConditionsRepository(
                    termsAndConditionsClient,
                    store,
                )
            } else {
                LogUtils.log(logTag) { "old server detected, returning legacy terms and condition repository" }
                LegacyTermsRepository(
                    configuration = configuration,
                    handler = TermsAndConditionsHandler(configuration, propertiesHandler),
                )
            }
        } catch (e: UnknownSapiVersionException) {
            // Null marks an unknown server version; it is not an error for callers.
            null
        }
    }

    fun getRepository(): TermsAcceptance {
        // Maps the null from an unknown version onto the legacy repository, so getRepository never
        // returns null and never throws UnknownSapiVersionException.
        return createRepository(caps) ?: LegacyTermsRepository(
            configuration = configuration,
            handler = TermsAndConditionsHandler(configuration, propertiesHandler),
        )
    }
}
