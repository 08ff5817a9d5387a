@file:JvmName("SyncStateKt")

package app.sync.refresh

/**
 * Determines if the plugin has been synced at least once.
 *
 * We use the last sync end time to determine if the plugin has been synced before.
 * A value greater than zero means that it has been synced at least once.
 */
fun RefreshablePlugin.hasSyncedAtLeastOnce(): Boolean = config.lastSyncEndTime > 0
