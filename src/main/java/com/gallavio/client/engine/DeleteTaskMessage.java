/*
 * Bus message type for a delete task; it declares no fields, so receivers tell it apart by class.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import java.util.Vector;

/**
 * Message representing a delete task
 */
public class DeleteTaskMessage extends BusMessage {
    public DeleteTaskMessage(int type) {
    }

    public void setIds(Vector<Long> ids) {

    }
}
