/*
 * Holds a plugin type, a total size and an item count; all three are set only by the constructor
 * and start at zero.
 */
package com.gallavio.client.controller;

/**
 * Encapsulates size/item count pair
 */
public class SourcePluginStats {

	private int sourcePluginType = 0;
    private long size = 0;
    private int count = 0;

    public SourcePluginStats(int sourcePluginType, long size, int count) {
        this.size = size;
        this.count = count;
        this.sourcePluginType = sourcePluginType;
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }
    
    public int getSourcePluginType() {
		return sourcePluginType;
	}

	@Override
	public String toString() {
		// There is no separator after sourcePluginType, so type 3, size 10 and count 2 print as
		// (sourcePluginType3, size : 10, count: 2).
		return "(sourcePluginType" + sourcePluginType + ", size : " + size + ", count: " + count + ")";
	}

}
