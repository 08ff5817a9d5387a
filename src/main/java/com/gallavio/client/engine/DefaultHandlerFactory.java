/*
 * Returns a new handler for each ClientAction on every call.
 */
package com.gallavio.client.engine;

/**
 * Creates handlers for the commands sent to the Client from other applications
 */
public class DefaultHandlerFactory implements ClientActionDispatcher.ClientActionHandlerFactory {

    @Override
    public ClientActionDispatcher.ClientActionHandler createHandler(ClientAction action) {
        // UNSUPPORTED and any constant not listed below both reach UnsupportedAction through the
        // shared default label, so every action gets a non-null handler.
        switch (action) {
            case UNSUPPORTED:
            default:
                return new UnsupportedAction();
            case JOIN_LABEL:
                return new JoinLabelAction();
            case PROMOTION:
                return new PromotionAction();
            case GOTO_SCREEN:
                return new GotoScreenAction();
            case EMAIL_VALIDATION:
                return new PendingEmailValidationTokenProperty();
            case FAMILY_INVITE:
                return new FamilyInviteAction();
        }
    }
}
