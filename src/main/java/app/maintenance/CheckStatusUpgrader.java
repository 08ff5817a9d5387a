package app.maintenance;

import com.gallavio.client.controller.Controller;

public class CheckStatusUpgrader implements FeatureUpgrader{
    @Override
    public boolean upgrade(){
        // Succeeds exactly when the services status check reports true.
        boolean isOk = Controller.getInstance().getServices().checkStatus();
        return isOk;
    }
}
