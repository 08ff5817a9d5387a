/*
 * Decides whether playback of an item is allowed, based on connectivity, mobile roaming, the
 * bandwidth saver setting, the playback mode, the transfer policy and the item's size.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;
import app.platform.FeatureFlags;
import app.platform.ServiceLocator;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.storage.StorageRecord;

public class PlaybackPolicy {
    protected static long getItemSize(ItemLocation location) {
        AbstractSource plugin = (AbstractSource) location.getPlugin();
        StorageRecord item = MediaMetadataUtils.getItemByKey(location.getItemId(), plugin.getActiveTable());
        return MediaMetadataUtils.getSize(item);
    }

    /**
     * Returns false when offline, when roaming on mobile, or when the bandwidth saver is off.
     * Otherwise it allows playback only when the mode is UNDEFINED or PENDING and the playback has
     * remote items. Under transfer policy 2 the item must also be larger than the configured
     * maximum; under any other policy the size test counts as exceeded and the item is never
     * loaded.
     */
    public static boolean isPlaybackAllowed(Playback playback, ItemLocation location) {
        Controller controller = Controller.getInstance();
        FeatureFlags featuresFlags = ServiceLocator.getFeatureFlags();

        if (!featuresFlags.isConnected()) return false;
        if (featuresFlags.isRoamingOnMobile()) return false;

        boolean isBandwidthSaverEnabled = controller.getConfiguration().isBandwidthSaverEnabled();
        if (!isBandwidthSaverEnabled) {
            return false;
        }

        boolean inMode = playback.getMode() != Playback.PlaybackMode.UNDEFINED &&
                playback.getMode() != Playback.PlaybackMode.PENDING;

        BandwidthSaverController bandwidthSaverController = controller.getBandwidthSaver();
        boolean isHighQuality = bandwidthSaverController.getTransferPolicy() == 2;

        boolean exceedsMaxFileSize = true;
        if (isHighQuality) {
            exceedsMaxFileSize = getItemSize(location) > controller.getCustomization().getBandwidthSaverMaxFileSize();
        }

        return !inMode && exceedsMaxFileSize && playback.hasRemoteItems();
    }
}
