package com.gallavio.client.controller;

import java.util.List;

/**
 * Schedules family work for a list of item ids: posting them to the family, removing them from
 * the family, or importing them into the user's own account.
 */
public interface ItemIdsListener {

    void postItemsToFamily(List<Long> itemIds, int type);

    void removeItemsFromFamily(List<Long> itemIds);

    void importItemsToMyAccount(List<Long> itemIds);
}
