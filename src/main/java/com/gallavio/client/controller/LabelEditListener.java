package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * Collects the new items and new users of labels found by a sync, and shows the notifications
 * for them when the sync is done.
 */
public interface LabelEditListener {

    void onLabelItemAdded(Label label, String itemId);

    void onLabelUserAdded(Label label, String userId);

    void showNotifications();

}
