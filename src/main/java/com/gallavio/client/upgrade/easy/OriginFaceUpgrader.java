/*
 * Queues the FACE label origin as pending, but only when the face feature is enabled and the
 * statistics count is not zero. In every other case it returns false and does not touch the
 * configuration.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.FaceFeatureCompat;

import app.maintenance.FeatureUpgrader;

class OriginFaceUpgrader implements FeatureUpgrader {

    @Override
    public boolean upgrade() {
        FaceFeatureCompat faceFeatureCompat = new FaceFeatureCompat();
        if (faceFeatureCompat.isFaceFeatureEnabled()) {
            // A zero count gives false, so the configuration does not record this upgrade as done.
            if (Controller.getInstance().getStatistics().getCount() != 0) {
                Controller.getInstance().getConfiguration().addPendingLabelsOrigin(Labels.Origin.FACE);
                return true;
            } else {
                return false;
            }
        } else return false;


    }
}
