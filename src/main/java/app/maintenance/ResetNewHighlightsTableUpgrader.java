/*
 * Clears every entry through the new-highlights repository singleton. It returns true on success,
 * and false, after logging, when clearing throws any exception.
 */
package app.maintenance;

import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.util.LogUtils;

public class ResetNewHighlightsTableUpgrader implements FeatureUpgrader {
    private static String upgradeErrorMessage() { return "Error upgrading";}

    @Override
    public boolean upgrade() {
        try {
            NewHighlightsRepository.getInstance().clearAll();
        } catch (Exception e) {
            LogUtils.error("ResetNewHighlightsTableUpgrader",
                    ResetNewHighlightsTableUpgrader::upgradeErrorMessage, e);
            return false;
        }

        return true;
    }
}
