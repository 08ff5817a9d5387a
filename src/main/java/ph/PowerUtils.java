package ph;

import android.content.Context;
import android.os.PowerManager;

/**
 * The device's power state.
 */
public final class PowerUtils {

    private PowerUtils() {
    }

    public static boolean isPowerSaving(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isPowerSaveMode();
    }
}
