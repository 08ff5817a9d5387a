/*
 * Callback that receives an item key together with an int index.
 */
package com.gallavio.client.controller;

public interface ItemResultListener {
    void onItemResult(Long itemId, int index);
}
