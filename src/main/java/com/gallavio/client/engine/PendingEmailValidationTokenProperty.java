package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;

/**
 * A property that represents the pending e-mail verification token.
 */
public class PendingEmailValidationTokenProperty extends PropertyAction {

    public PendingEmailValidationTokenProperty() {
        // Passes the PENDING_EMAIL_VALIDATION_TOKEN global property and the name "token" to
        // PropertyAction.
        super(Controller.GlobalProperty.PENDING_EMAIL_VALIDATION_TOKEN, "token");
    }
}
