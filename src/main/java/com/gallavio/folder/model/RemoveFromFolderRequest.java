package com.gallavio.folder.model;

import ag.a_2;
import ag.c_2;

import java.io.Serializable;
import java.util.List;

public class RemoveFromFolderRequest implements Serializable {

    @a_2
    @c_2("items")
    private List<Long> _items;

    @a_2
    @c_2("folderid")
    private Long _folderId;

    /**
     * The list is stored by reference, not copied. Later changes the caller makes to it show up in
     * this request.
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
