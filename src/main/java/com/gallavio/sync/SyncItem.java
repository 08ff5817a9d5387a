package com.gallavio.sync;

/**
 * One item exchanged during a sync: its key, content type, the change it carries ('N' new,
 * 'U' updated, 'D' deleted), the key of its parent and the status the sync gave it.
 */
public class SyncItem {

    private String key;
    private String type;
    private char state;
    private String parent;
    private int status;

    public SyncItem(String key) {
        this(key, null, 'N', null);
    }

    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public char getState() {
        return state;
    }

    public String getParent() {
        return parent;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
