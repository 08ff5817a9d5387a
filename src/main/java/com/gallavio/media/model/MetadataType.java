package com.gallavio.media.model;

/**
 * The media type names the item records store in their "mediatype" field.
 */
public enum MetadataType {

    PICTURE("picture"),

    VIDEO("video");

    private final String name;

    MetadataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
