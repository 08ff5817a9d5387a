package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Tells the highlights screen that a new "today" feature is available.
 */
public class NewTodayFeatureMessage extends BusMessage {
}
