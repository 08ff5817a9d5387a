/*
 * Two checks on the device's power and network state; each reads the system services afresh on
 * every call.
 */
package ph;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

/**
 * The device's power state.
 */
public final class PowerUtils {

    private PowerUtils() {
    }

    public static boolean isPowerSaving(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as not saving power.
        return power != null && power.isPowerSaveMode();
    }

    /** Network work may run: the device is connected and not saving power. */
    public static boolean canUseNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        // Returns false when there is no active network, when the network is not connected, or
        // when power saving is on.
        return network != null && network.isConnected() && !isPowerSaving(context);
    }
}
