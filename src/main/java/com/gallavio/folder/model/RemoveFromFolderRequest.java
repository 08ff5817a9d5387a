/*
 * Request body listing the item ids to remove from one folder, written by Gson under "items" and
 * "folderid".
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RemoveFromFolderRequest implements Serializable {

    @Expose
    @SerializedName("items")
    private List<Long> _items;

    @Expose
    @SerializedName("folderid")
    private Long _folderId;

    /**
     * Stores the list reference it is given, so changes the caller makes to the list before
     * serialization show up in the request.
     */
    public RemoveFromFolderRequest(List<Long> items, Long folderId) {
        _items = items;
        _folderId = folderId;
    }

    public Long getFolderid() {
        return _folderId;
    }

    public List<Long> getItems() {
        return _items;
    }

    public void setFolderid(Long folderId) {
        _folderId = folderId;
    }

    public void setItems(List<Long> items) {
        _items = items;
    }

}
