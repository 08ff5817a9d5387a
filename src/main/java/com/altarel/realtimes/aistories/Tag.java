package com.altarel.realtimes.aistories;

/**
 * A label that image tagging found on a photo, with how sure it is (0 to 100).
 */
public class Tag {
    public final String name;
    public final float confidence;

    public Tag(String name, float confidence) {
        this.name = name;
        this.confidence = confidence;
    }
}
