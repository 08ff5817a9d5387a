/*
 * Declares the blog operations of the service layer: saving a post or the blog, reading the blog,
 * deleting posts by id, listing posts page by page and reading one post's items. Every result
 * comes back in a BaseApiWrapper, and failures may surface as IOException or SAPIException.
 */
package com.gallavio.blog.sapi;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.SAPIException;

import java.io.IOException;
import java.util.List;

public interface BlogApi {

    BaseApiWrapper<BlogPost> savePost(BlogPost blogPost) throws IOException, SAPIException;

    BaseApiWrapper<Blog> saveBlog(Blog blog) throws IOException, SAPIException;

    BaseApiWrapper<BlogWrapper> getBlog() throws IOException, SAPIException;

    BaseApiWrapper<BlogPostItemsIdsWrapper> deletePosts(List<Long> postIds) throws IOException, SAPIException;

    BaseApiWrapper<BlogPostsWrapper> getBlogPost() throws IOException, SAPIException;

    /**
     * Same listing as the no-argument form, but it starts from a cursor, such as the one a
     * previous result carries.
     */
    BaseApiWrapper<BlogPostsWrapper> getBlogPost(String cursor) throws IOException, SAPIException;

    BaseApiWrapper<BlogPostPostItemsWrapper> getBlogPostItems(Long id) throws IOException, SAPIException;

}
