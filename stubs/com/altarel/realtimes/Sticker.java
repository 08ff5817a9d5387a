/*
 * Stand-in for the RealTimes SDK's sticker (the SDK can't be had): one sticker picture of a
 * category, by its id, title and the path of its image file.
 */
package com.altarel.realtimes;

public class Sticker {
    private final int id;
    private final String name;
    private final String category;
    private final String resourcePath;

    public Sticker(int id, String name, String category, String resourcePath) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.resourcePath = resourcePath;
    }

    public int getId() {
        return id;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
