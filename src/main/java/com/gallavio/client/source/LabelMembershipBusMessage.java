package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when the label membership table changes.
 */
public class LabelMembershipBusMessage extends BusMessage {
}
