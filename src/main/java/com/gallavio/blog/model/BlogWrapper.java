package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the blog get and save calls: the blog and, on get, its author's profile.
 */
public class BlogWrapper implements Serializable {

    @SerializedName("blog")
    private Blog blog;

    @SerializedName("authorprofile")
    private BlogAuthorProfile authorProfile;

    public Blog getBlog() {
        return blog;
    }

    public void setBlog(Blog blog) {
        this.blog = blog;
    }

    public BlogAuthorProfile getAuthorProfile() {
        return authorProfile;
    }
}
