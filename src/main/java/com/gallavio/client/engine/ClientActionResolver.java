/*
 * Maps a command URI to a ClientAction by matching its path exactly; the query and host play no
 * part. Trailing slashes matter: "/client-action/screen/" gives GOTO_SCREEN, but
 * "/client-action/screen" gives UNSUPPORTED.
 */
package com.gallavio.client.engine;

import java.net.URI;

/**
 * Resolves uri parsing metadata and maps them to ClientAction identifiers
 *
 */
public class ClientActionResolver implements ClientActionDispatcher.UriActionParser {
    @Override
    public ClientAction parse(URI uri) {
        // Starts as UNSUPPORTED, so any path that matches no case keeps this value.
        ClientAction action = ClientAction.UNSUPPORTED;
        // A null path is switched on as the empty string, which avoids a NullPointerException in
        // the switch and falls through to UNSUPPORTED.
        switch (uri.getPath() == null ? "" : uri.getPath()) {
            case "/client-action/label/join/":
                action = ClientAction.JOIN_LABEL;
                break;
            case "/client-action/screen/":
                action = ClientAction.GOTO_SCREEN;
                break;
            case "/client-action/family/invite/":
                action = ClientAction.FAMILY_INVITE;
                break;
            case "/client-action/validate/email":
                action = ClientAction.EMAIL_VALIDATION;
                break;
            case "/client-action/promotion/open":
                action = ClientAction.PROMOTION;
                break;
        }
        return action;
    }
}
