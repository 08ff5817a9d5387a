/*
 * Marks an Intent to clear the existing task and start in a new one.
 */
package app.screen;

import android.content.Intent;

public class IntentFlags {
    public static void applyClearFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
