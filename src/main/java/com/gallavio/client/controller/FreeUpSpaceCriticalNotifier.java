package com.gallavio.client.controller;

import app.platform.ServiceLocator;

import com.gallavio.util.LogUtils;

import java.util.concurrent.TimeUnit;

/**
 * The controller for the notification of critical storage space to the user.
 */
public class FreeUpSpaceCriticalNotifier extends CancellableController {

    /**
     * True when under 3 days (259,200,000 ms) have passed since the stored time. For example, a
     * check 2 days ago gives 172,800,000 ms, so it stays disabled. A stored time in the future
     * also yields true.
     */
    private boolean wasCheckedRecently() {
        // Don't launch the check if it was launched less than 3 days ago
        boolean lessThanThreshold = (System.currentTimeMillis() - configuration.getLastFreeUpSpaceNotificationTime())
                < TimeUnit.DAYS.toMillis(3L);
        LogUtils.debugLazy("FreeUpSpaceCriticalNotifier", () -> recentCheckMessage(lessThanThreshold));
        return lessThanThreshold;
    }

    /**
     * Creates the notifier, whose action runs the space check.
     */
    public FreeUpSpaceCriticalNotifier(Controller controller) {
        super(controller, new CancellableController.Action(() -> runSpaceCheck(controller)));
    }

    /**
     * Returns message info about doing this check recently.
     */
    private static String recentCheckMessage(boolean lessThanThreshold) {
        return "This check was done more than 3 days ago: " + lessThanThreshold;
    }

    /**
     * Runs the space check.
     */
    private static void runSpaceCheck(Controller controller) {
        controller.getSourceState().showLowSpaceCritical();
    }

    /**
     * Checks whether this controller is available or not.
     */
    @Override
    public boolean isEnabled() {
        // Enabled only when no check ran within 3 days, the device is low on space and there is
        // enough content to free.
        return !wasCheckedRecently() &&
                ServiceLocator.getSpaceSaverController().isDeviceLowSpace() && ServiceLocator.getSpaceSaverController().hasEnoughSpace();
    }

    /**
     * Runs the action and stores the time of this check.
     */
    @Override
    void finishCancel() {
        action.run();
        // Stored after the action returns, so a throwing action leaves the old time and the check
        // can run again.
        configuration.setLastFreeUpSpaceNotificationTime(System.currentTimeMillis());
        configuration.notifyConfigurationChanged();
    }
}
