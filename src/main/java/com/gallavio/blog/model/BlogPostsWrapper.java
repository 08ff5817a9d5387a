package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BlogPostsWrapper implements Serializable {

    @SerializedName("blogposts")
    private List<BlogPost> blogPosts;

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }
}
