/*
 * Adds the uploaded column to the family items metadata store with no server feature check. A
 * SQLiteException is logged as a warning and falls through to return true, so a repeated run is
 * not a failure when that is the exception raised. Any other exception is logged as an error and
 * returns false. getFamilyService is protected so that a subclass can supply the store.
 */
package app.maintenance;

import android.database.sqlite.SQLiteException;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.util.LogUtils;

/**
 * Adds the uploaded column to the Family table, tolerating an already existing column.
 */
public class FixAddUploadedColumnToFamilyUpgrader implements FeatureUpgrader {

    protected FamilyItemsMetadata getFamilyService() {
        return Controller.getInstance().getConnector().getLocalSource().getItemsMetadata();
    }

    private static String columnExistsMessage() {
        return "Seems the column already exists, this is not an error ";
    }

    private static String upgradeErrorMessage() {
        return "Error upgrading";
    }

    @Override
    public boolean upgrade() {
        // The SQLiteException handler does not return, so control reaches the final return true
        // just as a clean run does.
        try {
            getFamilyService().addUploadedColumn();
        } catch (SQLiteException e) {
            // The column may already exist, so this error is ignored
            LogUtils.warn("FixAddUploadedColumnToFamilyUpgrader",
                    FixAddUploadedColumnToFamilyUpgrader::columnExistsMessage, e);
        } catch (Exception e) {
            LogUtils.error("FixAddUploadedColumnToFamilyUpgrader",
                    FixAddUploadedColumnToFamilyUpgrader::upgradeErrorMessage, e);
            return false;
        }

        return true;
    }
}
