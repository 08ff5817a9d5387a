package com.gallavio.client.controller;

import ui.Refreshable;

/**
 * A simple interface to delegate the view handling. Provides attach and destroy methods.
 */
public interface ViewHandler {

    /**
     * Pairs with destroy(), which ends the handling started here.
     */
    void attach(Refreshable view);

    void destroy();
}
