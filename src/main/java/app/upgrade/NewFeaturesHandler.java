/*
 * Reacts to reported server features by logging each one and then running all easy upgraders once.
 * An empty list does nothing. Any Exception is logged and swallowed, so the caller never sees a
 * failure.
 */
package app.upgrade;

import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.upgrade.easy.EasyUpgradersController;
import com.gallavio.util.Log;

import java.util.List;

public class NewFeaturesHandler implements FeatureListener {
    private static final String LOG_TAG = "NewFeaturesHandler";

    protected NewFeaturesHandler() {
    }

    public static FeatureListener create() {
        return new NewFeaturesHandler();
    }

    @Override
    public void handleFeatures(List<ServerCaps.Feature> 
    new_features) {
        try {
            if (new_features.isEmpty()) {
                return;
            }

            for (ServerCaps.Feature feature : 
            new_features) {
                Log.info(LOG_TAG, () -> describeFeature(feature));
            }

            runEasyUpgrade();
        } catch (Exception exception) {
            Log.error(LOG_TAG, () -> errorMessage(), exception);
        }
    }

    private static String describeFeature(
            ServerCaps.Feature o) {
        return "New feature: " + o.toString();
    }

    private static String errorMessage() {
        return "Error handling new features";
    }

    /**
     * Protected hook that a subclass can override to replace the upgrade step.
     */
    protected void runEasyUpgrade() {
        EasyUpgradersController.upgradeAll();
    }
}
