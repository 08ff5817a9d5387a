/*
 * Carries a label id and the action applied to it as a bus message; both are set once at
 * construction and then only read.
 */
package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

public class LabelsBusMessage extends BusMessage {

    private final long labelId;
    private final Action action;

    public LabelsBusMessage(long labelId, Action action) {
        this.labelId = labelId;
        this.action = action;
    }
    
    public Action getAction() {
        return action;
    }
    
    public long getLabelId() {
        return labelId;
    }
}
