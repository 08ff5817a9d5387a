package com.gallavio.client.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules refreshes of plugins by id: one plugin or a list, forced or not, and the periodic
 * refresh.
 */
public interface SelectionListener {

    void onItemSelected(Integer itemId);

    void onItemsChecked(List<Integer> itemsId);

    void forceRefresh(List<Integer> pluginIds);

    void schedulePeriodicRefresh(ArrayList<Integer> pluginIds);
}
