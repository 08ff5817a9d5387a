package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The blog author's public profile; a field the user has not filled is null.
 */
public class BlogAuthorProfile implements Serializable {

    @SerializedName("firstname")
    private String firstName;

    @SerializedName("lastname")
    private String lastName;

    @SerializedName("pictureurl")
    private String pictureUrl;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
