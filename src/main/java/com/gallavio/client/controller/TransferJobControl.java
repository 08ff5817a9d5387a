package com.gallavio.client.controller;

import java.util.Vector;

/**
 * Operations on a transfer job covering selection, deferral, retry, cancel and state queries.
 */
public interface TransferJobControl {

    void exitSearch();

    int getSelectedIdsCount();

    void uploadSelectedItems(boolean value);

    boolean isCancelled();

    boolean areAllSelected();

    void setMultiSelectEnabled(boolean value);

    void deselectAll();

    boolean hasSearchFilter();

    int getSelectedCount();

    Vector<Long> getSelectedIdsVector();

    long getLargestSelectedItemSize();

    void selectAllItems();

    boolean onBackPressed();

    boolean isActive();
}
