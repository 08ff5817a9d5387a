package com.gallavio.client.source;

import com.gallavio.client.storage.Cursor2;

/**
 * Opens label table cursors and sets a label's collaborative flag.
 */
public interface LabelStorage {
    public Cursor2 openLabelTable(String name, boolean onlyNotUploaded);

    void setCollaborative(Label item, boolean add) throws Exception;
}
