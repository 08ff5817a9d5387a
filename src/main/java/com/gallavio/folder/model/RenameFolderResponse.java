package com.gallavio.folder.model;

import ag.a_2;
import ag.c_2;

import com.gallavio.sapi.ErrorWrapper;

import java.io.Serializable;

/**
 * Same shape as CreateFolderResponse. All fields are objects and start null, and success is held
 * as a string rather than a boolean.
 */
public class RenameFolderResponse implements Serializable {

    @a_2
    @c_2("id")
    private Long _folderId;

    @a_2
    @c_2("success")
    private String _success;

    @a_2
    @c_2("error")
    private ErrorWrapper _error;

    @a_2
    @c_2("lastupdate")
    private Long _lastUpdate;


    public ErrorWrapper getError() {
        return _error;
    }

    public Long getId() {
        return _folderId;
    }

    public Long getLastupdate() {
        return _lastUpdate;
    }

    public String getSuccess() {
        return _success;
    }

    public void setError(ErrorWrapper error) {
        _error = error;
    }

    public void setId(Long folderId) {
        _folderId = folderId;
    }

    public void setLastupdate(Long lastUpdate) {
        _lastUpdate = lastUpdate;
    }

    public void setSuccess(String success) {
        _success = success;
    }

}
