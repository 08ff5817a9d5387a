package com.gallavio.folder.model;

import ag.a_2;
import ag.c_2;

import com.gallavio.sapi.ErrorWrapper;

import java.io.Serializable;

/**
 * Both fields are objects and start null. Success is held as a string rather than a boolean.
 */
public class DeleteFolderResponse implements Serializable {


    @a_2
    @c_2("success")
    private String _success;

    @a_2
    @c_2("error")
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
