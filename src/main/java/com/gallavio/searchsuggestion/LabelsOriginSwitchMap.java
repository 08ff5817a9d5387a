/*
 * Gives each Labels.Origin constant a small positive case number keyed by its ordinal, so code can
 * switch on a plain int instead of on the enum itself.
 */
package com.gallavio.searchsuggestion;

import com.gallavio.client.source.Labels;

public final class LabelsOriginSwitchMap {
    /**
     * The array is sized by the enum's constant count; any origin not assigned below keeps Java's
     * default 0, which matches none of the case numbers 1 to 5.
     */
    public static final int[] $SwitchMap$com$gallavio$client$source$Labels$Origin = new int[Labels.Origin.values().length];

    static {
        $SwitchMap$com$gallavio$client$source$Labels$Origin[Labels.Origin.DEFAULT.ordinal()] = 1;
        $SwitchMap$com$gallavio$client$source$Labels$Origin[Labels.Origin.SHARED.ordinal()] = 2;
        $SwitchMap$com$gallavio$client$source$Labels$Origin[Labels.Origin.TAGGED.ordinal()] = 3;
        $SwitchMap$com$gallavio$client$source$Labels$Origin[Labels.Origin.GEOLOCALIZED.ordinal()] = 4;
        $SwitchMap$com$gallavio$client$source$Labels$Origin[Labels.Origin.FACE.ordinal()] = 5;
    }
}
