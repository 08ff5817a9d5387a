/*
 * Offers a cancellable action that shows the normal low-space notice on the controller's source
 * state. The action is enabled only when the configuration turns on the expand-phone alert.
 */
package com.gallavio.client.controller;

import app.platform.ServiceLocator;

public class ConditionalActionController extends CancellableController {

    public ConditionalActionController(Controller controller) {
        // The guarded action shows the low-space notification.
        super(controller, new Action(() -> performReset(controller)));
    }

    private static void performReset(Controller controller) {
        controller.getSourceState().showLowSpaceNormal();
    }

    @Override
    public boolean isEnabled() {
        // All three checks must pass: the alert is configured on, the space saver reports enough
        // space, and the device is not flagged as low on space.
        return controller.getConfiguration().isExpandPhoneAlertEnabled()
            && ServiceLocator.getSpaceSaverController().hasEnoughSpace()
            && !ServiceLocator.getSpaceSaverController().isDeviceLowSpace();
    }
}
