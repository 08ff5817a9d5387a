/*
 * Exposes one asynchronous check of whether the TV panel is enabled.
 */
package tvpanel

import io.reactivex.Single

interface TvPanelStatusProvider {
    fun isTvEnabled(): Single<Boolean>
}
