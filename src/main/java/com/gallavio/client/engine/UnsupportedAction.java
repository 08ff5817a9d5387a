package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

import java.net.URI;

/**
 * Flags the UNSUPPORTED_COMMAND global property with a true value as the URI
 * cannot be parsed.
 *
 */
public class UnsupportedAction implements ClientActionDispatcher.ClientActionHandler{

    @Override
    public void handle(URI commandUri) {
        // Stored as the string "true". The URI content is not read.
        Controller.getGlobalProperties().put(Controller.GlobalProperty.UNSUPPORTED_COMMAND, Boolean.toString(true));
    }

}
