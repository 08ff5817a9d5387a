package com.gallavio.folder.model;

import ag.a_2;
import ag.c_2;

import java.io.Serializable;

public class CreateFolderRequest implements Serializable {

    @a_2
    @c_2("name")
    private String _name;

    @a_2
    @c_2("parentid")
    private Long _parentId;

    /**
     * Both values are stored as given. The parent id is boxed, so it can be null.
     */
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
