/*
 * Persists three per-source media settings in the configuration: the first-scan flag, the last
 * save-to location and the metadata version. Each is stored under its key name joined by "-" to
 * the source id, after which the parent handles its own settings. When a visible source is loaded,
 * a stored metadata version other than "12" triggers a cache schema upgrade and marks the settings
 * dirty.
 */
package com.gallavio.android.source.media;

import app.sync.refresh.RefreshablePluginConfig;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.SourceConfig;

public class MediaSourceSettings extends RefreshablePluginConfig {

    protected boolean firstScanDone = false;

    protected String lastSaveToLocation = null;

    /**
     * This default only lasts until loadConfig, which replaces it with the stored value or null.
     */
    protected String metadataVersion = "12";

    public MediaSourceSettings(AbstractMediaSource source, Customization customization, Configuration configuration) {
        super(source, customization, configuration);
    }

    @Override
    public void loadConfig(SourceConfig sourceConfig) {
        int sourceId = source.getId();

        // For source id 7 the key is "CONF_KEY_FIRST_SCAN_DONE-7"; an absent key yields false.
        firstScanDone = configuration.getBooleanSetting(
                new StringBuffer("CONF_KEY_FIRST_SCAN_DONE").append("-").append(sourceId).toString(), false);

        lastSaveToLocation = configuration.getStringSetting(
                new StringBuffer("CONF_KEY_LAST_SAVE_TO_LOCATION").append("-").append(sourceId).toString(), null);

        metadataVersion = configuration.getStringSetting(
                new StringBuffer("CONF_KEY_METADATA_VERSION").append("-").append(sourceId).toString(), null);

        // Invisible sources skip the migration, keeping metadataVersion as loaded, possibly null,
        // and storeConfig writes that value back.
        if (source.isVisible()) {
            String versionKey = new StringBuffer("SYNC_SOURCE_CONFIG_VERSION").append("-").append(sourceId)
                .toString();

            // A fresh configuration starts at the current metadata version
            if (metadataVersion == null && configuration.getStringSetting(versionKey, null) == null) {
                metadataVersion = "12";

            }
            // A null version reaches here when the source-config version key exists, so
            // upgradeSchema receives null. For example, a stored "11" gives upgradeSchema("11"),
            // after which the version becomes "12" and dirty is set.
            if (!"12".equals(metadataVersion)) {
                ((AbstractMediaSource) source).getCache().upgradeSchema(metadataVersion);
                metadataVersion = "12";
                dirty = true;
            }
        }

        // The parent load runs only after this class's keys and any schema upgrade are done.
        super.loadConfig(sourceConfig);
    }

    @Override
    public void storeConfig() {
        int sourceId = source.getId();

        // Keys are built exactly as in loadConfig, so a value saved here is read back under the
        // same name.
        configuration.saveBoolean(new StringBuffer("CONF_KEY_FIRST_SCAN_DONE").append("-").append(sourceId)
                .toString(), firstScanDone);

        configuration.saveString(new StringBuffer("CONF_KEY_LAST_SAVE_TO_LOCATION").append("-")
                .append(sourceId).toString(), lastSaveToLocation);

        configuration.saveString(new StringBuffer("CONF_KEY_METADATA_VERSION").append("-").append(sourceId)
                .toString(), metadataVersion);

        super.storeConfig();
    }

    public String getLastSaveToLocation() {
        return lastSaveToLocation;
    }

    public boolean getFirstScanDone() {
        return firstScanDone;
    }

    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
    }

    public void setLastSaveToLocation(String lastSaveToLocation) {
        this.lastSaveToLocation = lastSaveToLocation;
    }
}
