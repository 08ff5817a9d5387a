package com.gallavio.client.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives selection changes for single items, checked items, removed items and added items.
 */
public interface SelectionListener {

    void onItemSelected(Integer itemId);

    void onItemsChecked(List<Integer> itemsId);

    void forceRefresh(List<Integer> itemsId);

    void schedulePeriodicRefresh(ArrayList<Integer> items);
}
