package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when the user left or deleted the family, so family views close.
 */
public class FamilyLeaveOrDeleteMessage extends BusMessage {
}
