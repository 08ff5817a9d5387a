package com.gallavio.contacts.work;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted on the event bus to cancel a running contacts sync.
 */
public class CancelSyncMessage extends BusMessage {
}
