/*
 * Request body for creating a folder; Gson writes the name and parent id under the keys "name" and
 * "parentid".
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CreateFolderRequest implements Serializable {

    @Expose
    @SerializedName("name")
    private String _name;

    /**
     * Boxed, so the parent id may be null. With Gson's defaults a null field is left out of the
     * JSON.
     */
    @Expose
    @SerializedName("parentid")
    private Long _parentId;

    public CreateFolderRequest(String name, Long parentid) {
        _name = name;
        _parentId = parentid;
    }

    public String getName() {
        return _name;
    }

    public Long getParentid() {
        return _parentId;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setParentid(Long parentId) {
        _parentId = parentId;
    }
}
