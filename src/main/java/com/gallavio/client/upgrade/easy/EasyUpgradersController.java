/*
 * Runs one-off feature upgrades and records each result in the Configuration. Each FeatureUpgrade
 * constant is paired with a FeatureUpgrader in a static map, filled when the class initialises.
 * upgradeAll walks the constants in declaration order. For each one, runUpgrade asks the
 * Configuration whether that upgrade is already completed. If not, it runs the upgrader and stores
 * the boolean the upgrader returns as the completion value. Nothing here catches exceptions, so an
 * upgrader that throws ends the loop and the remaining upgrades are not run.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import app.maintenance.AddClientPropertiesColumnToFamilyUpgrader;
import app.maintenance.AddCollaborativeColumnUpgrader;
import app.maintenance.AddCreatedColumnToLabelsUpgrader;
import app.maintenance.AddUploadedColumnToFamilyUpgrader;
import app.maintenance.CheckStatusUpgrader;
import app.maintenance.EnableInstagramLegacyUpgrader;
import app.maintenance.EnableInstagramSharingUpgrader;
import app.maintenance.FeatureUpgrader;
import app.maintenance.FixAddUploadedColumnToFamilyUpgrader;
import app.maintenance.PluginTask;
import app.maintenance.ResetNewHighlightsTableUpgrader;
import app.maintenance.SystemInfoTask;
import app.maintenance.TriggerCollaborativeLabelFromServerUpgrader;

/**
 * Utility class to manage the feature upgrades. Any upgrade has a {@link FeatureUpgrade} value associated to it, and
 * then the {@link FeatureUpgrader} object for that feature. Once that is performed, its result is recorded on the
 * configuration object.
 */
public class EasyUpgradersController {


    /**
     * the upgrader definitions, checked and run if needed
     */
    public static enum FeatureUpgrade {
        /**
         * Each constant's Gson name is pinned to its current spelling, so the serialized name does
         * not follow a rename of the Java constant.
         */
        @com.google.gson.annotations.SerializedName("INSTAGRAM")
        INSTAGRAM,
        @com.google.gson.annotations.SerializedName("INSTAGRAM_FOR_FAMILY")
        INSTAGRAM_FOR_FAMILY,
        @com.google.gson.annotations.SerializedName("COLLABORATIVE_COLUMN_LABEL")
        COLLABORATIVE_COLUMN_LABEL,
        @com.google.gson.annotations.SerializedName("COLLABORATIVE_LABEL_UPDATE_FROM_SERVER")
        COLLABORATIVE_LABEL_UPDATE_FROM_SERVER,
        @com.google.gson.annotations.SerializedName("ORIGIN_FACE")
        ORIGIN_FACE,
        @com.google.gson.annotations.SerializedName("LABEL_COVER_BOUNDARY")
        LABEL_COVER_BOUNDARY,
        @com.google.gson.annotations.SerializedName("FAMILY_UPLOADED_COLUMN")
        FAMILY_UPLOADED_COLUMN,
        @com.google.gson.annotations.SerializedName("FIX_FAMILY_UPLOADED_COLUMN")
        FIX_FAMILY_UPLOADED_COLUMN,
        @com.google.gson.annotations.SerializedName("UPLOADED_FIELD_VALIDATION")
        UPLOADED_FIELD_VALIDATION,
        @com.google.gson.annotations.SerializedName("FAMILY_CLIENT_PROPERTIES_COLUMN")
        FAMILY_CLIENT_PROPERTIES_COLUMN,
        @com.google.gson.annotations.SerializedName("RESET_NEW_HIGHLIGHT_TABLE")
        RESET_NEW_HIGHLIGHT_TABLE,
        @com.google.gson.annotations.SerializedName("EXTERNAL_SERVICES_AVAILABLE_COLUMN")
        EXTERNAL_SERVICES_AVAILABLE_COLUMN,
        @com.google.gson.annotations.SerializedName("LABELS_CREATED_COLUMN")
        LABELS_CREATED_COLUMN,
        @com.google.gson.annotations.SerializedName("REMOVE_ITEMS_WITH_UNDEFINED_MEDIA_TYPE")
        REMOVE_ITEMS_WITH_UNDEFINED_MEDIA_TYPE,
        @com.google.gson.annotations.SerializedName("MIGRATE_SYSTEM_INFORMATION")
        MIGRATE_SYSTEM_INFORMATION;

        /**
         * Returns the upgrader to run for this feature.
         */
        public FeatureUpgrader getUpgrader() {
            // Returns null for a constant with no registered upgrader. runUpgrade would then fail
            // when calling upgrade(), so every new constant needs an entry in registerUpgraders.
            return UPGRADERS.get(this);
        }
    }

    // map of features we need to upgrade and the associated task to perform
    static private Map<FeatureUpgrade, FeatureUpgrader> UPGRADERS = new HashMap<FeatureUpgrade, FeatureUpgrader>();

    static {
        // Runs when the class is first used, so the map is already filled before any getUpgrader
        // call.
        registerUpgraders();
    }

    /**
     * Returns the live map, not a copy, so changes made through it change what getUpgrader
     * returns.
     */
    protected static Map<FeatureUpgrade, FeatureUpgrader> getUpgraders() {
        return UPGRADERS;
    }

    /**
     * Checks, runs and records a single upgrade.
     */
    private static void runUpgrade(FeatureUpgrade upgrade) {
        LogUtils.debug(LOG_TAG, () -> buildCheckLog(upgrade));
        // Reads the configuration from the Controller singleton, so the Controller must be set up
        // before upgrades run.
        Configuration configuration = Controller.getInstance().getConfiguration();
        if (!configuration.isFeatureUpgradeCompleted(upgrade)) {
            LogUtils.debug(LOG_TAG, () -> buildPerformLog(upgrade));
            // The upgrader's return value is stored as the completion value, so a false result is
            // recorded as false rather than as completed.
            configuration.setFeatureUpgradeCompleted(upgrade, upgrade.getUpgrader().upgrade());
        } else {
            LogUtils.debug(LOG_TAG, () -> buildSkipLog(upgrade));
        }
    }


    /**
     * Clears the map before filling it, so calling this again rebuilds the map without stale
     * entries. All fifteen constants are registered here. Insertion order does not matter, because
     * running order comes from values().
     */
    protected static void registerUpgraders() {
        UPGRADERS.clear();
        UPGRADERS.put(FeatureUpgrade.INSTAGRAM, new EnableInstagramSharingUpgrader());
        UPGRADERS.put(FeatureUpgrade.INSTAGRAM_FOR_FAMILY, new EnableInstagramLegacyUpgrader());
        UPGRADERS.put(FeatureUpgrade.COLLABORATIVE_COLUMN_LABEL, new AddCollaborativeColumnUpgrader());
        UPGRADERS.put(FeatureUpgrade.COLLABORATIVE_LABEL_UPDATE_FROM_SERVER, new TriggerCollaborativeLabelFromServerUpgrader());
        UPGRADERS.put(FeatureUpgrade.ORIGIN_FACE, new OriginFaceUpgrader());
        UPGRADERS.put(FeatureUpgrade.LABEL_COVER_BOUNDARY, new LabelCoverBoundaryUpgrader());
        UPGRADERS.put(FeatureUpgrade.FAMILY_UPLOADED_COLUMN, new AddUploadedColumnToFamilyUpgrader());
        UPGRADERS.put(FeatureUpgrade.UPLOADED_FIELD_VALIDATION, new UploadedFieldValidator());
        UPGRADERS.put(FeatureUpgrade.FAMILY_CLIENT_PROPERTIES_COLUMN, new AddClientPropertiesColumnToFamilyUpgrader());
        UPGRADERS.put(FeatureUpgrade.FIX_FAMILY_UPLOADED_COLUMN, new FixAddUploadedColumnToFamilyUpgrader());
        UPGRADERS.put(FeatureUpgrade.RESET_NEW_HIGHLIGHT_TABLE, new ResetNewHighlightsTableUpgrader());
        UPGRADERS.put(FeatureUpgrade.EXTERNAL_SERVICES_AVAILABLE_COLUMN, new CheckStatusUpgrader());
        UPGRADERS.put(FeatureUpgrade.LABELS_CREATED_COLUMN, new AddCreatedColumnToLabelsUpgrader());
        UPGRADERS.put(FeatureUpgrade.REMOVE_ITEMS_WITH_UNDEFINED_MEDIA_TYPE, new PluginTask());
        UPGRADERS.put(FeatureUpgrade.MIGRATE_SYSTEM_INFORMATION, new SystemInfoTask());
    }

    private static String buildCheckLog(FeatureUpgrade upgrade) {
        return "checking if we need to upgrade for feature " + upgrade;
    }

    private static String buildPerformLog(FeatureUpgrade upgrade) {
        return "performing feature upgrade for feature " + upgrade;
    }

    private static String buildSkipLog(FeatureUpgrade upgrade) {
        return "no need to perform upgrade for feature " + upgrade;
    }


    private static String LOG_TAG = "EasyUpgradersController";

    /**
     * Runs one upgrade after another on the calling thread, in enum declaration order. For
     * example, FAMILY_UPLOADED_COLUMN always runs before FIX_FAMILY_UPLOADED_COLUMN.
     */
    public static void upgradeAll() {
        for (FeatureUpgrade upgrade : FeatureUpgrade.values()) {
            runUpgrade(upgrade);
        }
    }

}
