/*
 * Adds the cover-boundary column to the label store, then queues the FACE label origin as pending
 * in the configuration. It returns true only when both steps finish. Any Exception is logged and
 * reported as false.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.LogUtils;

import app.maintenance.FeatureUpgrader;

class LabelCoverBoundaryUpgrader implements FeatureUpgrader {

    private static final String TAG_LOG = "AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader";

    @Override
    public boolean upgrade() {
        try {
            getLabels().addCoverBoundaryColumn();
            // Reached only if adding the column did not throw, so the FACE origin is never queued
            // without the column.
            Controller.getInstance().getConfiguration().addPendingLabelsOrigin(Labels.Origin.FACE);
            return true;
        } catch (Exception e) {
            LogUtils.error(TAG_LOG, () -> errorMessage(), e);
        }
        return false;
    }

    /**
     * Protected so a subclass can supply a different Labels source.
     */
    protected Labels getLabels() {
        return Controller.getInstance().getLabels();
    }

    private static String errorMessage() {
        return "Error adding cover boundary column";
    }
}
