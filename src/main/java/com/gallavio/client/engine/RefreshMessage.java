/*
 * Carries a refresh request on the message bus: a refresh mode that is fixed at construction and
 * an optional refreshable plugin as source. The constructor that takes only a mode leaves the
 * source null. A result flag and error code can be set on the message, and none of its fields are
 * readable through getters other than mode, source and forced.
 */
package com.gallavio.client.engine;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.util.bus.BusMessage;

public class RefreshMessage extends BusMessage {

    private final int refreshMode;

    private RefreshablePlugin source;

    private boolean forced = false;

    private int errorCode;

    private boolean result;

    public RefreshMessage(RefreshablePlugin source, int refreshMode) {
        this.refreshMode = refreshMode;
        this.source = source;
    }

    public RefreshMessage(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    public int getRefreshMode() {
        return refreshMode;
    }

    public RefreshablePlugin getSource() {
        return source;
    }

    public boolean isForced() {
        return forced;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public RefreshMessage withRefreshMode(int refreshMode) {
        return this;
    }

    public RefreshMessage withForced(boolean forced) {
        return this;
    }
}
