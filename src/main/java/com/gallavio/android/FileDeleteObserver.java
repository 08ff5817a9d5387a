/*
 * Watches a directory for DELETE events and notifies the listener when the deleted entry's name
 * equals fileName, ignoring case.
 */
package com.gallavio.android;

import android.os.FileObserver;

import com.gallavio.util.StringUtils;

/**
 * Observe a file with the purpose of notifying a listener if it's deleted.
 */
public class FileDeleteObserver extends FileObserver {

    public interface OnFileDeletedListener {
        void onFileDeleted();
    }

    private OnFileDeletedListener listener;
    private final String fileName;

    public FileDeleteObserver(String path, String fileName) {
        super(path, FileObserver.DELETE);
        this.fileName = fileName;
    }

    public void setListener(OnFileDeletedListener listener) {
        this.listener = listener;
    }

    /**
     * FileObserver passes the entry name relative to the watched path, and null or empty names are
     * ignored. The listener is copied to a local first, so a concurrent setListener(null) cannot
     * null it between the check and the call.
     */
    @Override
    public void onEvent(int event, String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        if (fileName.equalsIgnoreCase(path) && (event & FileObserver.DELETE) == FileObserver.DELETE) {
            OnFileDeletedListener listener = this.listener;
            if (listener != null) {
                listener.onFileDeleted();
            }
        }
    }

}
