package tvpanel

import io.reactivex.b0_2

interface TvPanelStatusProvider {
    /**
     * TvPanelRepository also stores the result for readTvEnabledFromStore.
     */
    fun isTvEnabled(): b0_2<Boolean>
}
