package com.gallavio.dal

import com.gallavio.client.customization.Customization
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.util.Version
import io.reactivex.Observable
import io.reactivex.Single
import systeminformation.SystemInformationSource

/**
 * Repository providing access to collage feature hook status.
 *
 * This class manages the logic to determine if the Collage feature is active or accessible
 * based upon server capabilities: [PremiumFeatureHookStatusProvider] when the server supports
 * user features, customization check otherwise.
 */
class CollageFeatureHookRepository(
    private val premiumFeatureHookStatusProvider: PremiumFeatureHookStatusProvider,
    private val systemInformationRepository: SystemInformationSource,
    private val customization: Customization,
) {

    /**
     * Checks if the server supports user feature management for Collage.
     *
     * @return Single emitting true if the SAPI version is unknown or the server supports
     *         user features (SAPI 28+), false otherwise.
     */
    private fun serverSupportsCollageInUserFeatures(): Single<Boolean> {
        // Single, so the server check runs once per subscription; the chosen status stream is not
        // switched if the SAPI version later changes.
        return systemInformationRepository.getSystemInformation()
            .map { systemInfo -> systemInfo.sapiVersion }
            .map { sapiVersion ->
                // An unknown SAPI version is treated as supporting user features.
                if (sapiVersion == "SAPI_VERSION_UNKNOWN") {
                    true
                } else {
                    // Versions are compared as parsed Version values rather than as strings.
                    val supportedVersion = Version.parse(CONFIG_SAPI_SUPPORTED_VERSION)
                    val serverSapiVersion = Version.parse(sapiVersion)
                    serverSapiVersion >= supportedVersion
                }
            }
    }

    /**
     * Retrieves the current status of the Collage feature hook.
     *
     * @return Observable emitting the current [PremiumFeatureHookStatus].
     */
    fun getCollageFeatureHookStatus(): Observable<PremiumFeatureHookStatus> {
        return serverSupportsCollageInUserFeatures()
            .flatMapObservable { serverSupportsCollage ->
                if (serverSupportsCollage) {
                    // Server supports user features - use the `premiumFeatureHookStatusProvider`
                    // to verify if the feature is active
                    premiumFeatureHookStatusProvider.getFeatureHookStatus(UserFeature.COLLAGE)
                } else {
                    // No user feature support - check customization only
                    Observable.just(customization.isCollageFeatureEnabled)
                        .map { isEnabledInCustomization ->
                            if (isEnabledInCustomization) {
                                PremiumFeatureHookStatus.FeatureActive
                            } else {
                                PremiumFeatureHookStatus.FeatureNotSupported
                            }
                        }
                }
            }
    }

    /**
     * Convenience method to check if the Collage feature is currently active.
     *
     * @return Observable emitting true if the feature is active, false otherwise.
     */
    fun isCollageFeatureActive(): Observable<Boolean> {
        // FeatureActivatableByPromotedPlan and Disabled both map to false here.
        return getCollageFeatureHookStatus()
            .map { status ->
                status == PremiumFeatureHookStatus.FeatureActive
            }
    }

    private companion object {

        /**
         * Minimum SAPI version that handles Collage through user features; an equal version
         * qualifies.
         */
        const val CONFIG_SAPI_SUPPORTED_VERSION = "28"
    }
}
