package com.gallavio.client.controller;

import java.util.Vector;

/**
 * Operations of a selective upload screen: selection, search filter, upload of the selected items
 * and state queries.
 */
public interface TransferJobControl {

    void exitSearch();

    int getSelectedIdsCount();

    void uploadSelectedItems(boolean forced);

    boolean isCancelled();

    boolean areAllSelected();

    void setMultiSelectEnabled(boolean enabled);

    void deselectAll();

    boolean hasSearchFilter();

    int getSelectedCount();

    Vector<Long> getSelectedIdsVector();

    long getLargestSelectedItemSize();

    void selectAllItems();

    boolean onBackPressed();

    boolean isActive();
}
