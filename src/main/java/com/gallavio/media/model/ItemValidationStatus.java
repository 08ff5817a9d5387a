/*
 * Gson model for one item's validation status, holding its id, a status string and a folder id.
 * Both constructors set the folder id to -1L.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemValidationStatus implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("status")
    private String status;

    @SerializedName("folder_id")
    private Long folderId;

    /**
     * With no status given, the status becomes an empty string rather than null.
     */
    public ItemValidationStatus(Long id) {
        this.id = id;
        this.status = "";
        this.folderId = -1L;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public ItemValidationStatus(Long id, String status) {
        this.id = id;
        this.status = status;
        this.folderId = -1L;//default value
    }
}
