/*
 * Accepts a RefreshView event listener and offers a destroy call.
 */
package com.gallavio.client.controller;

import app.screen.RefreshView;

public interface DestroyableListener {

    void setEventListener(RefreshView eventListener);

    void destroy();
}
