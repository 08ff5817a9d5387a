package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * The enum order and both maps must stay in step: getTypeName is keyed by ordinal and
 * getTypeByName by lower-case name.
 */
public class ViewTypes {
    // WARNING! If you change one of the following enum, please update also the appropriate string number  mapping
    // inside 'getTypeByName' and inside 'getTypeName'
    public enum ViewType {
        // WARNING! DON'T CHANGE THE ORDER OF ENUM ENTRIES
        // getTypeName looks the entries up by their ordinal
        PICTURE,
        VIDEO,
        FILE,
        AUDIO
    }

    /**
     * Keyed by ViewType.ordinal(), so an int with no entry, such as -1 or 4, returns null.
     */
    private static final Map<Integer, String> typeNamesByOrdinal = new HashMap<>();
    private static final Map<String, ViewType> typesByName;

    static {
        typeNamesByOrdinal.put(ViewType.PICTURE.ordinal(), "picture");
        typeNamesByOrdinal.put(ViewType.VIDEO.ordinal(), "video");
        typeNamesByOrdinal.put(ViewType.FILE.ordinal(), "file");
        typeNamesByOrdinal.put(ViewType.AUDIO.ordinal(), "audio");

        typesByName = new HashMap<>();
        typesByName.put("picture", ViewType.PICTURE);
        typesByName.put("video", ViewType.VIDEO);
        typesByName.put("file", ViewType.FILE);
        typesByName.put("audio", ViewType.AUDIO);
    }

    static public String getTypeName(int type) {
        return typeNamesByOrdinal.get(type);
    }

    /**
     * Names match exactly and case-sensitively; "Picture" or null returns null.
     */
    static public ViewType getTypeByName(String type) {
        return typesByName.get(type);
    }

}
