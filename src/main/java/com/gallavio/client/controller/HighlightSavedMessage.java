package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus message carrying the label whose saved content should be highlighted.
 *
 */
public class HighlightSavedMessage extends BusMessage {

    private Label label;

    /**
     * Stored as given, with no null check.
     */
    public HighlightSavedMessage(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }
}
