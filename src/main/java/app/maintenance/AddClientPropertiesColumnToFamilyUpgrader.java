/*
 * Adds the client properties column to the family items metadata store, which is reached through
 * the controller's local source. It reports true when the call returns, and false, after logging,
 * when the call throws anything.
 */
package app.maintenance;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.util.LogUtils;

public class AddClientPropertiesColumnToFamilyUpgrader implements FeatureUpgrader {
    private FamilyItemsMetadata getFamilyService() {
        return Controller.getInstance().getConnector().getLocalSource().getItemsMetadata();
    }

    private static String upgradeErrorMessage() {
        return "Error upgrading";
    }

    /**
     * Updates the Family table adding the client properties column
     */
    @Override
    public boolean upgrade() {
        // Unlike the upgraders that treat SQLiteException as success, this one turns every
        // exception, whatever its type, into false.
        try {
            getFamilyService().addClientPropertiesColumn();
        } catch (Exception e) {
            LogUtils.error("AddClientPropertiesColumnToFamilyUpgrader",
                    AddClientPropertiesColumnToFamilyUpgrader::upgradeErrorMessage, e);
            return false;
        }
        return true;
    }
}
