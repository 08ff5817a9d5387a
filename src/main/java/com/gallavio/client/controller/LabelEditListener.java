package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

/**
 * Listener notified about label additions and removals, together with the
 * source of the change, and about label changes in general.
 */
public interface LabelEditListener {

    /**
     * source is the origin of the change as given by the caller.
     */
    void onLabelItemAdded(Label label, String source);

    void onLabelUserAdded(Label label, String source);

    void showNotifications();

}
