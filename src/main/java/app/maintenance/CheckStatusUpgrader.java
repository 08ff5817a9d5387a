package app.maintenance;

import com.gallavio.client.controller.Controller;

public class CheckStatusUpgrader implements FeatureUpgrader{
    @Override
    public boolean upgrade(){
        // Succeeds exactly when the services table gets its "available" status column.
        boolean isOk = Controller.getInstance().getServices().addAvailableColumn();
        return isOk;
    }
}
