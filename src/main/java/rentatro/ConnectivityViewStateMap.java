/*
 * Maps each ConnectivityViewState ordinal to a case number: CONNECTED to 1, ROAMING to 2. Every
 * other constant keeps the int array default of 0, and because the array is sized from values(),
 * constants added later still get a slot.
 */
package rentatro;

import com.gallavio.client.ui.connectivity.ConnectivityViewState;

// Ordinal lookup table used by switches over ConnectivityViewState.
public final class ConnectivityViewStateMap {
    public static final int[] $SwitchMap$com$gallavio$client$ui$connectivity$ConnectivityViewState = new int[ConnectivityViewState.values().length];

    static {
        $SwitchMap$com$gallavio$client$ui$connectivity$ConnectivityViewState[ConnectivityViewState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$gallavio$client$ui$connectivity$ConnectivityViewState[ConnectivityViewState.ROAMING.ordinal()] = 2;
    }
}
