/*
 * Stores the first "screen" query value in the GOTO_SCREEN global property through PropertyAction.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

/**
 * Handles {@link com.gallavio.client.engine.ClientAction#GOTO_SCREEN}
 */
public class GotoScreenAction extends PropertyAction {
    public GotoScreenAction() {
        super(Controller.GlobalProperty.GOTO_SCREEN, "screen");
    }
}
