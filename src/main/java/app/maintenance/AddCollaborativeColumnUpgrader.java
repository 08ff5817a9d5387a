/*
 * Adds the collaborative column to the labels table obtained from the controller. A
 * SQLiteException is logged as a warning and still reported as success, while any other exception
 * is logged as an error and reported as failure. getLabels is protected so that a subclass can
 * supply a different Labels instance.
 */
package app.maintenance;

import android.database.sqlite.SQLiteException;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.LogUtils;

/**
 * Updates the Labels table adding the Collaborative labels column
 */
public class AddCollaborativeColumnUpgrader implements FeatureUpgrader {

    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }

    private static String columnExistsMessage() {
        return "Seems the column already exists, this is not an error ";
    }

    private static String upgradeErrorMessage() {
        return "Error upgrading";
    }

    @Override
    public boolean upgrade() {
        // The SQLiteException handler must stay ahead of the generic Exception handler, because
        // Java rejects a subclass catch placed after its superclass.
        try {
            getLabels().addCollaborativeColumn();
        } catch (SQLiteException e) {
            // The column may already exist, so this error is ignored
            LogUtils.warn("AddCollaborativeColumnUpgrader",
                    AddCollaborativeColumnUpgrader::columnExistsMessage, e);
            // Returning true means a repeated run is not counted as a failure, as long as its
            // error surfaces as SQLiteException.
            return true;
        } catch (Exception e) {
            LogUtils.error("AddCollaborativeColumnUpgrader",
                    AddCollaborativeColumnUpgrader::upgradeErrorMessage, e);
            return false;
        }

        return true;
    }
}
