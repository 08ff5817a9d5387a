package com.gallavio.client.controller;

import com.gallavio.dal.EditPictureFeature;

/**
 * Enabled while the edit-picture feature is active. Its action shows the marketing-frames notification.
 */
public class ServiceEnabledController
        extends CancellableController {
    public ServiceEnabledController(Controller controller) {
        super(controller, new Action(() -> refreshController(controller)));
    }

    private static void refreshController(Controller controller) {
        controller.getSourceState().showMarketingFrames();
    }

    @Override
    public boolean isEnabled() {
        return EditPictureFeature.getInstance().isEditPictureActive();
    }
}
