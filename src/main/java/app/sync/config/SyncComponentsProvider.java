/*
 * Gives access to the SyncScheduler an implementation holds.
 */
package app.sync.config;

import com.gallavio.contacts.work.SyncScheduler;

public interface SyncComponentsProvider {
        SyncScheduler getSyncScheduler();
}
