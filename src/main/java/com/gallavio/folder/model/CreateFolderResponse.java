/*
 * Server reply to folder creation, read by Gson: the new folder id, a success value, an error
 * wrapper and the last-update value.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.gallavio.sapi.ErrorWrapper;

import java.io.Serializable;

public class CreateFolderResponse implements Serializable {


    /**
     * Boxed Long fields stay null when the reply leaves them out, which a caller can check instead
     * of reading zero.
     */
    @Expose
    @SerializedName("id")
    private Long _folderId;

    /**
     * Kept as a String just as the server sends it, not parsed into a boolean.
     */
    @Expose
    @SerializedName("success")
    private String _success;

    @Expose
    @SerializedName("error")
    private ErrorWrapper _error;

    @Expose
    @SerializedName("lastupdate")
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
