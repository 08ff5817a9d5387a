/*
 * Gson model that wraps a list of ItemValidationStatus entries under the JSON key "ids".
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ItemValidationStatusWrapper implements Serializable {

    @SerializedName("ids")
    private List<ItemValidationStatus> itemsStatus;

    public ItemValidationStatusWrapper(List<ItemValidationStatus> itemsStatus) {
        this.itemsStatus = itemsStatus;
    }

    public List<ItemValidationStatus> getItemsStatus() {
        return itemsStatus;
    }
}
