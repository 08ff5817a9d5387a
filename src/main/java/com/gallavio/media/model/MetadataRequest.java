/*
 * Gson request body naming the item ids to look up and the fields to return, under the keys "ids"
 * and "fields".
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MetadataRequest implements Serializable {

    @SerializedName("ids")
    List<Long> ids;

    @SerializedName("fields")
    List<String> fields;

    public MetadataRequest(List<Long> ids, List<String> fields) {
        this.ids = ids;
        this.fields = fields;
    }
}
