package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Callbacks for label insertion, removal and deletion, and for items moved into or added to
 * labels.
 */
public interface LabelActionListener {
    void renameLabel(Label label, int insertedId);

    void removeLabelShare(Label labelGuid, int type);

    void onLabelDeleted(Label label);

    void setLabelCover(Long id, Label label, int type);

    void addItemsToLabel(List<Long> ids, Label label, int type);

    void removeItemsFromLabel(List<String> guid, Label label, int type);
}
