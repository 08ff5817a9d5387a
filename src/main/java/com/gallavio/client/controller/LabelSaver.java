/*
 * Finishes an ItemScreen after passing its item id and label to RemoveFromLabelHandler, but only
 * when a label is set and the sync manager reports a connection.
 */
package com.gallavio.client.controller;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;

import java.util.Vector;

import ui.ItemScreen;

/**
 * Applies the label of a screen's item, then finishes the screen.
 */
public class LabelSaver {

    private ItemScreen activity;
    
    public LabelSaver(ItemScreen activity) {
        this.activity = activity;
    }
    
    public void finishWithLabel() {
        applyLabel(activity.getSourceId(), activity.getLabel(), activity.getSourcePlugin());
        activity.finish();
    }

    private void applyLabel(Long sourceId, Label label, RefreshablePlugin toolbar) {
        if (label != null) {
            // When isConnectedOrToast returns false the label call is skipped, yet finishWithLabel
            // still finishes the screen.
            if (Controller.getInstance().getSyncManager().isConnectedOrToast()) {
                Vector<Long> itemIds = new Vector<>(1);
                itemIds.add(sourceId);
                new RemoveFromLabelHandler(toolbar).removeFromLabel(itemIds, label, activity);
            }
        }
    }
    
    
}
