/*
 * Server reply to folder deletion, read by Gson: only a success value and an error wrapper.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.gallavio.sapi.ErrorWrapper;

import java.io.Serializable;

public class DeleteFolderResponse implements Serializable {


    /**
     * Both fields are null when missing from the JSON, so a caller has to check both to tell the
     * outcome.
     */
    @Expose
    @SerializedName("success")
    private String _success;

    @Expose
    @SerializedName("error")
    private ErrorWrapper _error;


    public ErrorWrapper getError() {
        return _error;
    }

    public String getSuccess() {
        return _success;
    }

    public void setError(ErrorWrapper error) {
        _error = error;
    }

    public void setSuccess(String success) {
        _success = success;
    }

}
