package com.gallavio.client.controller;

import com.gallavio.client.source.Label;

import java.util.List;

/**
 * Schedules label work: renaming, removing the share, deleting, setting the cover, and adding
 * items to or removing items from a label.
 */
public interface LabelActionListener {
    void renameLabel(Label label, int type);

    void removeLabelShare(Label label, int type);

    void onLabelDeleted(Label label);

    void setLabelCover(Long id, Label label, int type);

    void addItemsToLabel(List<Long> ids, Label label, int type);

    void removeItemsFromLabel(List<String> guids, Label label, int type);
}
