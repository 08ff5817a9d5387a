/*
 * Holds a serializable copy of the call-log entries it is given.
 */
package com.gallavio.android.controller;

import com.gallavio.dal.CallLogEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The call-log entries of the device at backup time.
 */
public class CallLogSnapshot implements Serializable {

    private final ArrayList<CallLogEntry> entries;

    public CallLogSnapshot(List<CallLogEntry> entries) {
        // Copies the entries into its own ArrayList; getEntries returns that same list, so callers
        // can change it.
        this.entries = new ArrayList<>(entries);
    }

    public List<CallLogEntry> getEntries() {
        return entries;
    }
}
