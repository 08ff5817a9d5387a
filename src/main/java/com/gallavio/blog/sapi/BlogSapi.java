/*
 * Each method is a Retrofit endpoint whose request and response bodies travel inside
 * BaseApiWrapper. The action query parameter in each path picks the operation on a resource path
 * shared by several calls. Post listing is paged by the cursor overload.
 */
package com.gallavio.blog.sapi;

import com.gallavio.blog.model.BlogPostIDsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.blog.model.SingleBlogPostWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The server's blog calls: the user's blog, its posts (a page at a time) and a post's items.
 */
public interface BlogSapi {

    @GET("/sapi/blog?action=get")
    Call<BaseApiWrapper<BlogWrapper>> getBlog();

    @POST("/sapi/blog?action=save")
    Call<BaseApiWrapper<BlogWrapper>> saveBlog(@Body BaseApiWrapper<BlogWrapper> blog);

    @GET("/sapi/blog/post?action=list")
    Call<BaseApiWrapper<BlogPostsWrapper>> getBlogPost();

    /**
     * Sends the cursor from an earlier response to get the next page. Retrofit leaves a null
     * cursor out of the URL, which makes this the same as the overload above.
     */
    @GET("/sapi/blog/post?action=list")
    Call<BaseApiWrapper<BlogPostsWrapper>> getBlogPost(@Query("cursor") String cursor);

    @POST("/sapi/blog/post?action=save")
    Call<BaseApiWrapper<SingleBlogPostWrapper>> saveBlogPost(@Body BaseApiWrapper<SingleBlogPostWrapper> post);

    /**
     * The reply is typed as a plain String inside BaseApiWrapper, not as a list of deleted ids.
     */
    @POST("/sapi/blog/post?action=delete")
    Call<BaseApiWrapper<String>> deleteBlogPost(@Body BaseApiWrapper<BlogPostIDsWrapper> postIds);

    /**
     * Retrofit leaves a null postId out of the query string.
     */
    @GET("/sapi/blog/post/item?action=list")
    Call<BaseApiWrapper<BlogPostPostItemsWrapper>> getBlogPostItems(@Query("postid") Long postId);
}
