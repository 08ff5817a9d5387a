package com.gallavio.client.controller;

import java.util.List;

/**
 * Callback for a list of item ids that were updated, deleted or selected.
 */
public interface ItemIdsListener {

    void postItemsToFamily(List<Long> itemIds, int i);

    void removeItemsFromFamily(List<Long> itemIds);

    void importItemsToMyAccount(List<Long> itemIds);
}
