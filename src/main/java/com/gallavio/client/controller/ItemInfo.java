/*
 * Pairs an item id with its plugin as a TransferItem, with both fields final. Equality and hashing
 * cover both fields and accept null in either.
 */
package com.gallavio.client.controller;

import app.sync.refresh.RefreshablePlugin;
import app.transfer.TransferItem;

/**
 *   Holds together the id of an item and the plugin the item belongs to.
 */
public class ItemInfo implements TransferItem {
    /**
     * Shared placeholder with id 0 and no plugin; it equals any other ItemInfo built from 0 and
     * null.
     */
    public static final ItemInfo EMPTY = new ItemInfo(0l, null);

    public final Long itemId;
    public final RefreshablePlugin refreshablePlugin;

    public static ItemInfo of(Long itemId, RefreshablePlugin refreshablePlugin){
        return new ItemInfo(itemId, refreshablePlugin);
    }

    public ItemInfo(Long itemId, RefreshablePlugin refreshablePlugin) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ItemInfo itemInfo = (ItemInfo) o;
        // Ids are compared by value and plugins by their own equals, so two instances for the same
        // id and plugin are equal.
        if (itemId != null ? !itemId.equals(itemInfo.itemId) : itemInfo.itemId != null) return false;
        return refreshablePlugin != null ? refreshablePlugin.equals(itemInfo.refreshablePlugin) : itemInfo.refreshablePlugin == null;
    }

    @Override
    public int hashCode() {
        int result = itemId != null ? itemId.hashCode() : 0;
        // Combines the two hashes with the multiplier 31, and a null field contributes 0.
        result = 31 * result + (refreshablePlugin != null ? refreshablePlugin.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ItemInfo{" +
                "itemId=" + itemId +
                ", refreshablePlugin=" + refreshablePlugin +
                '}';
    }
}
