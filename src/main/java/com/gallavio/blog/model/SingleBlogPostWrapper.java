package com.gallavio.blog.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the post save call, sent and returned with the one post.
 */
public class SingleBlogPostWrapper implements Serializable {

    @SerializedName("blogposts")
    private BlogPost blogPost;

    public BlogPost getBlogPost() {
        return blogPost;
    }

    public void setBlogposts(BlogPost blogPost) {
        this.blogPost = blogPost;
    }
}
