/*
 * Totals per-plugin stats; count and size are summed over the list on every call.
 */
package com.gallavio.client.controller;

import java.util.List;

public class SpaceSummary {

    private List<SourcePluginStats> items;

    public SpaceSummary(List<SourcePluginStats> items) {
        this.items = items;
    }

    public int getItemCount() {
        int count = 0;
        for (SourcePluginStats item : items) {
            count += item.getCount();
        }
        return count;
    }

    public List<SourcePluginStats> getItems() {
        return items;
    }

    public long getTotalSize() {
        long size = 0;
        for (SourcePluginStats item : items) {
            size += item.getSize();
        }
        return size;
    }

    /**
     * Appends the other summary's items to this one's list, changing this summary, and returns
     * this for chaining.
     */
    public SpaceSummary merge(SpaceSummary other) {
        items.addAll(other.items);
        return this;
    }

    @Override
    public String toString() {
        // Example: items of 100 and 50 bytes with counts 2 and 3 give "{space=150 bytes,
        // count=5}".
        return "{space=" + getTotalSize() + " bytes, count=" + getItemCount() + "}";
    }
}
