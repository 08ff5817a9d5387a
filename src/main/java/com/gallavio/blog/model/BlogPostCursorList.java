package com.gallavio.blog.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of posts and the cursor of the next page, null when there is none.
 */
public class BlogPostCursorList implements Serializable {

    private final List<BlogPost> blogPosts;
    private final String cursor;

    public BlogPostCursorList(List<BlogPost> blogPosts, String cursor) {
        this.blogPosts = blogPosts;
        this.cursor = cursor;
    }

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }

    public String getCursor() {
        return cursor;
    }
}
