package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the post delete call: the ids of the posts to delete.
 */
public class BlogPostIDsWrapper implements Serializable {

    @SerializedName("blogposts")
    private List<Long> blogposts;

    public void setBlogposts(List<Long> blogposts) {
        this.blogposts = blogposts;
    }
}
