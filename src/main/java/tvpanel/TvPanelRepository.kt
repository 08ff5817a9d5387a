/*
 * Decides whether the TV panel is enabled by fetching the user property whose name comes from the
 * customization. Each successful fetch is written to the store, so readTvEnabledFromStore can
 * answer later without fetching again.
 */
package tvpanel

import app.store.Store
import com.gallavio.client.customization.Customization
import io.reactivex.Single
import profile.repository.ProfileRepository

class TvPanelRepository(
        private val profileClient: ProfileRepository,
        private val customization: Customization,
        private val store: Store
) : TvPanelStatusProvider {
    companion object {
        private const val KEY_TV_ENABLED = "tv_enabled_user_property"

        @JvmStatic
        fun readTvEnabledFromStore(store: Store): Boolean =
                store.getOrDefault(KEY_TV_ENABLED, Boolean::class.java, false)
    }

    override fun isTvEnabled(): Single<Boolean> =
            fetchTvEnabledUserProperty().doOnSuccess { storeTvEnabled(it) }

    private fun fetchTvEnabledUserProperty(): Single<Boolean> =
            profileClient.getProperties(listOf(customization.tvPanelEnabledUserPropertyName))
                    .map { it.getProperty(customization.tvPanelEnabledUserPropertyName) != null }

    private fun storeTvEnabled(enabled: Boolean) {
        store.put(KEY_TV_ENABLED, enabled)
    }
}
