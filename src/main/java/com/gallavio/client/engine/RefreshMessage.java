package com.gallavio.client.engine;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message carrying a refresh mode and, optionally, the plugin to refresh.
 */
public class RefreshMessage extends BusMessage {

    private final int refreshMode;

    private RefreshablePlugin source;

    private boolean forced = false;

    public RefreshMessage(RefreshablePlugin source, int refreshMode) {
        this.refreshMode = refreshMode;
        this.source = source;
    }

    /**
     * Leaves source null, so getSource returns null for messages built this way.
     */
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

    public RefreshMessage withRefreshMode(int refreshMode) {
        return this;
    }

    public RefreshMessage withForced(boolean forced) {
        return this;
    }
}
