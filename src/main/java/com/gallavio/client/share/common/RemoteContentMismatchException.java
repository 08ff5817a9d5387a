package com.gallavio.client.share.common;

import java.util.List;

/**
 * A share failed because some items of a plugin exist only locally, not on the server.
 */
public class RemoteContentMismatchException extends Exception {

    private final int refreshablePluginId;
    private final List<Long> localItemIds;

    public RemoteContentMismatchException(int refreshablePluginId, List<Long> localItemIds) {
        super(localItemIds.size() + " local only item(s) in plugin " + refreshablePluginId);
        this.refreshablePluginId = refreshablePluginId;
        this.localItemIds = localItemIds;
    }

    public int getRefreshablePluginId() {
        return refreshablePluginId;
    }

    public List<Long> getLocalItemIds() {
        return localItemIds;
    }

    public int getLocalItemsCount() {
        return localItemIds.size();
    }
}
