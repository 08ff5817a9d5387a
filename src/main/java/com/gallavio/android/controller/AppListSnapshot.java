/*
 * Holds a serializable copy of the app entries it is given.
 */
package com.gallavio.android.controller;

import com.gallavio.util.smsbackup.AppEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps installed on the device at backup time.
 */
public class AppListSnapshot implements Serializable {

    private final ArrayList<AppEntry> entries;

    public AppListSnapshot(List<AppEntry> entries) {
        // Copies the entries into its own ArrayList, so later changes to the caller's list do not
        // reach it.
        this.entries = new ArrayList<>(entries);
    }

    public List<AppEntry> getEntries() {
        return entries;
    }
}
