package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The objcet of this class is in charge of waiting until all label shares are
 * finished in order to notify the user. In this way if the batch of shares
 * includes a lot of files shared to the same labels they are all notified in
 * one notification. Without this logic we should have a notification for file.
 * 
 */
public class LabelChangeBatcher implements LabelEditListener {

    /**
     * One entry per label guid, collected until showNotifications flushes them.
     */
    private Map<String, LabelEntry> pending;

    private NotificationController labelUpdater;

    public LabelChangeBatcher(NotificationController labelUpdater) {
        pending = new HashMap<String, LabelEntry>();
        this.labelUpdater = labelUpdater;
    }

    public static LabelEditListener createDefault() {
        return new LabelChangeBatcher(new NotificationController(Controller.getInstance()));
    }

    @Override
    public void onLabelItemAdded(Label label, String itemId) {
        // Creates the entry on the first event for a label; repeated item ids are dropped inside
        // the entry.
        if (!pending.containsKey(label.getGuid())) {
            pending.put(label.getGuid(), new LabelEntry(label));
        }
        LabelEntry entry = pending.get(label.getGuid());
        entry.addNewItem(itemId);
    }

    @Override
    public void onLabelUserAdded(Label label, String userId) {
        if (!pending.containsKey(label.getGuid())) {
            pending.put(label.getGuid(), new LabelEntry(label));
        }
        LabelEntry entry = pending.get(label.getGuid());
        entry.addUpdatedItem(userId);
    }

    @Override
    public void showNotifications() {

        // True only for the first notification shown in a batch, across all labels. Labels are
        // visited in HashMap order, not arrival order.
        boolean firstNotification = true;
        // Now we prepare and display the various notification
        for (String labelGuid : pending.keySet()) {
            LabelEntry entry = pending.get(labelGuid);

            Label label = entry.getLabel();

            if (!entry.getNewItems().isEmpty()) {
                // We only need the first, and it becom the thumbnail
                String firstNewItem = entry.getNewItems().get(0);
                labelUpdater.showLabelThumbnailNotification(label, firstNewItem, firstNotification);
                firstNotification = false;
            }

            if (!entry.getUpdatedItems().isEmpty()) {
                labelUpdater.showNewUsersNotification(label, entry.getUpdatedItems(),
                        firstNotification);
                firstNotification = false;
            }
        }
        // Emptied after notifying, so the next batch starts with no entries.
        pending.clear();
    }

    public class LabelEntry {

        private Label label;
        private List<String> updatedItems;
        private List<String> newItems;

        LabelEntry(Label label) {
            this.label = label;
            updatedItems = new ArrayList<String>();
            newItems = new ArrayList<String>();
        }

        /**
         * Linear contains check; an item reported twice for the same label is kept once.
         */
        void addNewItem(String itemId) {
            if (!newItems.contains(itemId)) {
                newItems.add(itemId);
            }
        }

        void addUpdatedItem(String itemId) {
            if (!updatedItems.contains(itemId)) {
                updatedItems.add(itemId);
            }
        }

        public Label getLabel() {
            return label;
        }

        public List<String> getNewItems() {
            return newItems;
        }

        public List<String> getUpdatedItems() {
            return updatedItems;
        }
    }
}
