/*
 * Stand-in for the RealTimes SDK's sticker (the SDK can't be had): one sticker picture of a
 * category, by its id, title and the path of its image file (or, bundled, its drawable).
 */
package com.altarel.realtimes;

public class Sticker {
    private final int id;
    private final String name;
    private final String category;
    private final String resourcePath;
    private final int resourceId;

    public Sticker(int id, String name, String category, String resourcePath) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.resourcePath = resourcePath;
        this.resourceId = 0;
    }

    /** A sticker bundled with the app: its picture is a drawable resource. */
    public Sticker(int id, String name, String category, int resourceId) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.resourcePath = null;
        this.resourceId = resourceId;
    }

    public int getId() {
        return id;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return category;
    }

    public int getResourceId() {
        return resourceId;
    }
}
