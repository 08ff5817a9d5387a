/*
 * Contract for starting, stopping and resetting contacts sync scheduling.
 */
package com.gallavio.contacts.work;

public interface SyncScheduler {
    boolean start(boolean checkLocalChanges);

    void stop();

    void scheduleReset(int refreshDirection);
}
