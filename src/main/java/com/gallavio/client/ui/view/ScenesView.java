package com.gallavio.client.ui.view;

/**
 * The scenes suggestion row: the scenes list, the wait for scenes, or none.
 */
public interface ScenesView {

    enum State {
        HIDDEN, SHOW_SCENES, WAITING_FOR_SCENES
    }
}
