package com.gallavio.contacts.syncml.spds;

/**
 * Anchor of the contacts sync: a single long value, 0 before the first sync, kept as its decimal
 * string between syncs.
 */
public class SyncAnchor implements sync.SyncAnchor {

    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public void parseAnchor(String anchorString) {
        value = Long.parseLong(anchorString);
    }

    @Override
    public String toAnchorString() {
        return String.valueOf(value);
    }

    @Override
    public void reset() {
        value = 0;
    }
}
