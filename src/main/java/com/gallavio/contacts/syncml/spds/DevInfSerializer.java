package com.gallavio.contacts.syncml.spds;

import devinf.DevInf;

/**
 * Stores a DevInf as text and reads it back.
 */
public class DevInfSerializer {

    public String serialize(DevInf devInf) {
        return devInf.getContent();
    }

    public DevInf deserialize(String text) {
        return new DevInf(text);
    }
}
