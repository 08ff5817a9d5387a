/*
 * Holds the page of posts that the BlogSapi list calls return, read from and written to the JSON
 * key "blogposts".
 */
package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BlogPostsWrapper implements Serializable {

    @SerializedName("blogposts")
    private List<BlogPost> blogPosts;

    public BlogPostsWrapper() {
    }

    public BlogPostsWrapper(List<BlogPost> blogPosts) {
        this.blogPosts = blogPosts;
    }

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }
}
