package com.gallavio.client.source;

import com.gallavio.client.storage.RecordCursor;

/**
 * Opens label table cursors and sets a label's collaborative flag.
 */
public interface LabelStorage {
    public RecordCursor openLabelTable(String name, boolean onlyNotUploaded);

    void setCollaborative(Label item, boolean add) throws Exception;
}
