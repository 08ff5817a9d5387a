package com.gallavio.client.engine;

/**
 * The commands other applications can send to the client through a client-action URI.
 */
public enum ClientAction {
    UNSUPPORTED, JOIN_LABEL, GOTO_SCREEN, FAMILY_INVITE, EMAIL_VALIDATION, PROMOTION
}
