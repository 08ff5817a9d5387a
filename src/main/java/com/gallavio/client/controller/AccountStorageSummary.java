/*
 * Builds the localized storage line for the account settings from configuration values read
 * through the Controller singleton. getStorageSummary first asks hasStorageQuota whether any
 * storage figure is known. It then picks the limited or unlimited template and fills its
 * placeholders with sizes formatted in the localized KB, MB and GB units.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

/**
 * Builds the storage summary string shown in the account settings.
 */
public class AccountStorageSummary {

    /**
     * Read only by hasStorageQuota, where a value other than -1 here is enough on its own to
     * report a quota.
     */
    private long getStorageExtraLimit() {
        return getConfiguration().getOldSpaceSoftDelete();
    }

    public Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    public MessageLookup getStrings() {
        return Controller.getInstance().getSourceManager();
    }

    public long getStorageLimit() {
        return Controller.getInstance().getConfiguration().getOldSpaceQuota();
    }

    public long getStorageUsed() {
        return getConfiguration().getOldSpaceUsed();
    }

    /**
     * Returns an empty string when hasStorageQuota is false. Otherwise ${I} gets the used size
     * and, for a limited account, ${N} gets the limit; the unlimited template gets only ${I}.
     */
    public String getStorageSummary() {
        String summary = "";
        if (hasStorageQuota()) {
            if(!isUnlimitedStorage()) {
                summary = StringUtils.replaceAll(getStrings().getString("placeholder_acct_settings_storage"),
                        "${I}", StringUtils.formatSize(
                        getStorageUsed(),
                        getStrings().getString("accountsettings_unitsKB"),
                        getStrings().getString("accountsettings_unitsMB"),
                        getStrings().getString("accountsettings_unitsGB")));
                summary = StringUtils.replaceAll(summary, "${N}", StringUtils.formatSize(
                        getStorageLimit(),
                        getStrings().getString("accountsettings_unitsKB"),
                        getStrings().getString("accountsettings_unitsMB"),
                        getStrings().getString("accountsettings_unitsGB")));
            } else {
                // Unlimited storage format the summary string accordingly
                summary = StringUtils.replaceAll(getStrings().getString("placeholder_acct_settings_storage_unlimited"),
                        "${I}", StringUtils.formatSize(
                                getStorageUsed(),
                                getStrings().getString("accountsettings_unitsKB"),
                                getStrings().getString("accountsettings_unitsMB"),
                                getStrings().getString("accountsettings_unitsGB")));
            }
        }
        return summary;
    }

    public boolean hasStorageQuota() {
        // -1 marks an unknown figure, and any one known value makes this true. For example, limit
        // -1, extra -1 and used 500 gives true; only all three at -1 gives false.
        return (getStorageLimit() != -1 || getStorageExtraLimit() != -1 || getStorageUsed() != -1);
    }

    public boolean isUnlimitedStorage() {
        return getConfiguration().isOldSpaceUnlimited();
    }
}
