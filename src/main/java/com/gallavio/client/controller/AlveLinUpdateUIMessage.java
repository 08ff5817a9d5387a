package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Tells the highlights screen to refresh its picture-of-the-day views.
 */
public class AlveLinUpdateUIMessage extends BusMessage {
}
