/*
 * Decides whether face notification is offered and counts gallery items for it. It is enabled only
 * when the face feature exists with status ACTIVATABLE; the action handed to CancellableController
 * brings up the face consent.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.features.model.Feature;
import com.gallavio.util.LogUtils;

import common.Optional;

public class EnableFaceNotifier extends CancellableController {

    public EnableFaceNotifier(Controller controller) {
        // The action wraps resetController, which calls showFaceConsent on the controller's source
        // state.
        super(controller, new CancellableController.Action(() -> resetController(controller)));
    }

    private boolean isActivatable(Feature feature) {
        return feature.getStatus() == Feature.Status.ACTIVATABLE;
    }

    private static void resetController(final Controller controller) {
        controller.getSourceState().showFaceConsent();
    }

    @Override
    public boolean isEnabled() {
        Optional<Feature> feature = new FaceFeatureCompat().getFeatureOptional();
        // An absent feature means disabled.
        return feature.isPresent() ? isActivatable(feature.get()) : false;
    }

    /**
     * Counts rows of the sync source's active table, selecting only the id column. Any failure is
     * logged and leaves the count at 0; errors while closing the cursor are ignored.
     */
    public int countGalleryItems() {
        final Table table = controller.getConnector().getSyncSource(2048).getActiveTable();
        int count = 0;
        RecordCursor cursor = null;
        try {
            table.open();
            FilterCriteria crit = table.newCriteria();
            crit.setColumns(new String[] {"id"});
            cursor = table.select(crit);
            count = cursor.getCount();
        } catch (Exception e) {
            LogUtils.error("EnableFaceNotifier", "Failed to protected gallery items count", e);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {}
        }

        LogUtils.debug("EnableFaceNotifier",
                "Counting gallery items for face notification: " + count);
        return count;
    }
}
