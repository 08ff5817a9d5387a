/*
 * Adds the uploaded column to the family items metadata store, but only when the server capability
 * flag for the uploaded field is enabled. Without that flag, the upgrade logs at info level and
 * returns false. With it, any exception from adding the column is logged and also yields false,
 * because there is no special case for SQLiteException here.
 */
package app.maintenance;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.util.LogUtils;

/**
 * Updates the Family table adding the uploaded column
 */
public class AddUploadedColumnToFamilyUpgrader implements FeatureUpgrader {

    private FamilyItemsMetadata getFamilyService() {
        return Controller.getInstance().getConnector().getLocalSource().getItemsMetadata();
    }

    private static String unsupportedMessage() {
        return "This feature isn't supported yet";
    }

    private static String upgradeErrorMessage() {
        return "Error upgrading";
    }

    @Override
    public boolean upgrade() {
        // Checked before the store is touched, so a disabled feature returns false with no schema
        // change.
        if (!FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            LogUtils.info("AddUploadedColumnToFamilyUpgrader", AddUploadedColumnToFamilyUpgrader::unsupportedMessage);
            return false;
        }

        try {
            getFamilyService().addUploadedColumn();
        } catch (Exception e) {
            LogUtils.error("AddUploadedColumnToFamilyUpgrader",
                    AddUploadedColumnToFamilyUpgrader::upgradeErrorMessage, e);
            return false;
        }

        return true;
    }
}
