package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One post of the blog: a description and the ids of its items; types names the media types of the
 * items ("picture", "video", ...).
 */
public class BlogPost implements Serializable {

    @SerializedName("id")
    private Long id;

    @SerializedName("description")
    private String description;

    @SerializedName("creationdate")
    private Long creationdate;

    @SerializedName("items")
    private Long[] items;

    @SerializedName("types")
    private String[] types;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreationdate() {
        return creationdate;
    }

    public void setCreationdate(Long creationdate) {
        this.creationdate = creationdate;
    }

    public Long[] getItems() {
        return items;
    }

    public void setItems(Long[] items) {
        this.items = items;
    }

    public String[] getTypes() {
        return types;
    }
}
