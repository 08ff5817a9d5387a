/*
 * Answers whether sync is enabled for a given Context.
 */
package app.sync.config;

import android.content.Context;

public interface SyncAvailabilityChecker {
    boolean isEnabled(Context context);
}
