/*
 * Maps each AnalyticsProvider constant's ordinal to a fixed case number from 1 to 4, so a switch
 * branches on stable numbers even if the enum's declaration order changes.
 */
package analytics.monitor;

import com.gallavio.analytics.AnalyticsProvider;

/**
 * Ordinal lookup table used by switch statements over {@link AnalyticsProvider}.
 */
public final class AnalyticsProviderSwitchMap {
    /**
     * Sized to the enum's constant count; any constant not assigned below keeps Java's default of
     * 0.
     */
    public static final int[] $SwitchMap$com$gallavio$analytics$AnalyticsProvider = new int[AnalyticsProvider.values().length];

    static {
        $SwitchMap$com$gallavio$analytics$AnalyticsProvider[AnalyticsProvider.Firebase.ordinal()] = 1;
        $SwitchMap$com$gallavio$analytics$AnalyticsProvider[AnalyticsProvider.Swrve.ordinal()] = 2;
        $SwitchMap$com$gallavio$analytics$AnalyticsProvider[AnalyticsProvider.AppsFlyer.ordinal()] = 3;
        $SwitchMap$com$gallavio$analytics$AnalyticsProvider[AnalyticsProvider.Facebook.ordinal()] = 4;
    }
}
