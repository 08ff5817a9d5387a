/*
 * Groups a blog, its author profile and its post cursor list into one object that has no setters,
 * so the three values stay as passed to create. EMPTY is a shared instance built with three nulls.
 */
package app.blog2;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogAuthorProfile;
import com.gallavio.blog.model.BlogPostCursorList;

/**
 * Context object, wrapping all blog specific data.
 */
public class BlogContext {

    /**
     * Each getter of EMPTY returns null, so code that reads from it must handle null values.
     */
    public static BlogContext EMPTY = BlogContext.create(null, null, null);

    private Blog blog;
    private BlogAuthorProfile authorProfile;
    private BlogPostCursorList postCursorList;

    private BlogContext(Blog blog, BlogAuthorProfile authorProfile, BlogPostCursorList postCursorList) {
        this.blog = blog;
        this.authorProfile = authorProfile;
        this.postCursorList = postCursorList;
    }

    /**
     * The only way to build an instance, because the constructor is private; any argument may be
     * null.
     */
    public static BlogContext create(Blog blog, BlogAuthorProfile authorProfile, BlogPostCursorList postCursorList) {
        return new BlogContext(blog, authorProfile, postCursorList);
    }

    public BlogAuthorProfile getAuthorProfile() {
        return authorProfile;
    }

    public Blog getBlog() {
        return blog;
    }

    public BlogPostCursorList getPostCursorList() {
        return postCursorList;
    }
}
