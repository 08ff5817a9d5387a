package com.gallavio.client.source;

import com.gallavio.client.storage.Cursor2;

/**
 * Opens label table cursors and applies labels to items.
 */
public interface LabelStorage {
    public Cursor2 openLabelTable(String name, boolean onlyNotUploaded);

    void applyLabel(Label item, boolean add) throws Exception;
}
