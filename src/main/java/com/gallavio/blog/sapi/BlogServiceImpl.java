/*
 * Adapts the Retrofit blog and login proxies to BlogApi, running each call synchronously with
 * execute() on the calling thread. Each method turns the HTTP response into a BaseApiWrapper
 * holding either data or an ErrorWrapper. A 2xx response with data yields the data, a non-2xx
 * response yields an error built from the HTTP status, and a 2xx response without data yields the
 * error reported in the body. getBlog and the cursorless getBlogPost first look for one specific
 * error code in the body, log in again through the login proxy and repeat the request once.
 */
package com.gallavio.blog.sapi;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostIDsWrapper;
import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.blog.model.SingleBlogPostWrapper;
import com.gallavio.login.sapi.LoginSapi;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.ErrorWrapper;

import java.io.IOException;
import java.util.List;

import app.http.ServiceFactory;

import retrofit2.Response;

public class BlogServiceImpl implements BlogApi {

    private final BlogSapi blogSapi;
    private final LoginSapi loginSapi;

    /**
     * Initializes a {@link com.gallavio.blog.sapi.BlogServiceImpl}
     *
     * @param serviceFactory Provider with access to {@link retrofit2.Retrofit} sapi proxies.
     */
    public BlogServiceImpl(ServiceFactory serviceFactory) {
        // Both proxies are built once here from the same factory; relogin() uses the login proxy,
        // and every other method uses the blog proxy.
        blogSapi = serviceFactory.createService(BlogSapi.class);
        loginSapi = serviceFactory.createService(LoginSapi.class);
    }

    /**
     * Builds an {@link ErrorWrapper} object from the status of a {@link Response}.
     * @param baseApiWrapperResponse the {@link Response} to parse.
     * @return the {@link ErrorWrapper} holding the code and message of the {@link Response} object.
     */
    private ErrorWrapper toErrorWrapper(Response baseApiWrapperResponse) {
        // Reads only the HTTP status line, never the body: a 404 response gives code "404" plus
        // that response's status message. Callers use it on the non-2xx branch.
        ErrorWrapper errorWrapper = new ErrorWrapper();
        errorWrapper.setCode(String.valueOf(baseApiWrapperResponse.code()));
        errorWrapper.setMessage(baseApiWrapperResponse.message());
        return errorWrapper;
    }

    /**
     * Builds a {@link BaseApiWrapper} of {@link BlogPostsWrapper} from a {@link Response}.
     * @param baseApiWrapperResponse the {@link Response} to parse.
     * @return the {@link BaseApiWrapper} produced from the parsing of the {@link Response} object.
     */
    private BaseApiWrapper<BlogPostsWrapper> toPostsWrapper(Response<BaseApiWrapper<BlogPostsWrapper>> baseApiWrapperResponse) {
        if (baseApiWrapperResponse.isSuccessful() && baseApiWrapperResponse.body() != null &&
                baseApiWrapperResponse.body().getData() != null) {
            // Builds a fresh wrapper around the page's post list and copies the page cursor
            // across, so the caller can pass it to getBlogPost(String) for the next page.
            BaseApiWrapper<BlogPostsWrapper> result = new BaseApiWrapper<>(new BlogPostsWrapper(baseApiWrapperResponse.body().getData().getBlogPosts()), null);
            result.setCursor(baseApiWrapperResponse.body().getCursor());
            return result;
        } else if (!baseApiWrapperResponse.isSuccessful()) {
            // Non-2xx: the error is built from the HTTP status line.
            ErrorWrapper errorWrapper = toErrorWrapper(baseApiWrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            // A 2xx response with a body but no data falls back to the error object the server
            // placed in the body.
            ErrorWrapper errorWrapper = baseApiWrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    @Override
    public BaseApiWrapper<BlogPost> savePost(BlogPost blogPost) throws IOException {
        // The post is nested in a SingleBlogPostWrapper, which is wrapped in turn in an error-free
        // BaseApiWrapper to form the request body.
        SingleBlogPostWrapper singleBlogPostWrapper = new SingleBlogPostWrapper();
        singleBlogPostWrapper.setBlogposts(blogPost);

        BaseApiWrapper<SingleBlogPostWrapper> baseApiWrapper = new BaseApiWrapper<>(singleBlogPostWrapper, null);
        // execute() blocks until the response arrives, and a network failure surfaces as
        // IOException rather than as an ErrorWrapper.
        Response<BaseApiWrapper<SingleBlogPostWrapper>> wrapperResponse = blogSapi.saveBlogPost(baseApiWrapper).execute();

        if (wrapperResponse.isSuccessful() && wrapperResponse.body() != null && wrapperResponse.body().getData() != null) {
            // Returns the post as the server sent it back, not the argument that was passed in.
            return new BaseApiWrapper<>(wrapperResponse.body().getData().getBlogPost(), null);
        } else if (!wrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(wrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = wrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    @Override
    public BaseApiWrapper<Blog> saveBlog(Blog blog) throws IOException {
        BlogWrapper blogWrapper = new BlogWrapper();
        blogWrapper.setBlog(blog);

        BaseApiWrapper<BlogWrapper> baseApiWrapper = new BaseApiWrapper<>(blogWrapper, null);
        // Same request and response handling as savePost, with the blog wrapped in a BlogWrapper
        // and the server's copy of the blog returned.
        Response<BaseApiWrapper<BlogWrapper>> wrapperResponse = blogSapi.saveBlog(baseApiWrapper).execute();

        if (wrapperResponse.isSuccessful() && wrapperResponse.body() != null && wrapperResponse.body().getData() != null) {
            return new BaseApiWrapper<>(wrapperResponse.body().getData().getBlog(), null);
        } else if (!wrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(wrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = wrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    @Override
    public BaseApiWrapper<BlogWrapper> getBlog() throws IOException {
        Response<BaseApiWrapper<BlogWrapper>> wrapperResponse = blogSapi.getBlog().execute();
        // If the first response body carries error code BLG-1004, a fresh login runs and the
        // request is sent once more. The second response is used whatever it holds, with no
        // further retry.
        if (wrapperResponse != null && wrapperResponse.body() != null && wrapperResponse.body().getError() != null
                && "BLG-1004".equals(wrapperResponse.body().getError().getCode())){
            relogin();
            wrapperResponse = blogSapi.getBlog().execute();
        }
        if (wrapperResponse.isSuccessful() && wrapperResponse.body() != null && wrapperResponse.body().getData() != null) {
            // Returns the BlogWrapper itself instead of unwrapping the blog.
            return new BaseApiWrapper<>(wrapperResponse.body().getData(), null);
        } else if (!wrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(wrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            // A 2xx response with neither data nor a body error gets a new ErrorWrapper with blank
            // code and message, so the result always carries either data or an error.
            if (wrapperResponse.body() != null && wrapperResponse.body().getError() != null) {
                ErrorWrapper errorWrapper = wrapperResponse.body().getError();
                return new BaseApiWrapper<>(null, errorWrapper);
            } else {
                ErrorWrapper errorWrapper = new ErrorWrapper();
                errorWrapper.setCode("");
                errorWrapper.setMessage("");
                return new BaseApiWrapper<>(null, errorWrapper);
            }
        }
    }

    @Override
    public BaseApiWrapper<BlogPostItemsIdsWrapper> deletePosts(List<Long> postIds) throws IOException {
        BlogPostIDsWrapper blogPostIds = new BlogPostIDsWrapper();
        blogPostIds.setBlogposts(postIds);
        BaseApiWrapper<BlogPostIDsWrapper> baseApiWrapper = new BaseApiWrapper<>(blogPostIds, null);
        Response<BaseApiWrapper<String>> wrapperResponse = blogSapi.deleteBlogPost(baseApiWrapper).execute();
        // The call returns no data, so success is judged by the body's success field being set.
        // The result echoes back the requested ids, not ids sent by the server.
        if (wrapperResponse.isSuccessful() && wrapperResponse.body() != null && wrapperResponse.body().getSuccess() != null) {
            return new BaseApiWrapper<>(new BlogPostItemsIdsWrapper(postIds), null);
        } else if (!wrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(wrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = wrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    /**
     * Runs the login call synchronously and does not inspect its response; only a transport
     * IOException reaches the caller. Protected, so a subclass can replace it.
     */
    protected void relogin() throws IOException {
        loginSapi.login().execute();
    }

    @Override
    public BaseApiWrapper<BlogPostsWrapper> getBlogPost() throws IOException {
        Response<BaseApiWrapper<BlogPostsWrapper>> wrapperResponse = blogSapi.getBlogPost().execute();
        // Same one-time relogin and retry as getBlog, but keyed on error code BLG-1001.
        if (wrapperResponse != null && wrapperResponse.body() != null && wrapperResponse.body().getError() != null
                && "BLG-1001".equals(wrapperResponse.body().getError().getCode())){
            relogin();
            wrapperResponse = blogSapi.getBlogPost().execute();
        }
        return toPostsWrapper(wrapperResponse);
    }

    @Override
    public BaseApiWrapper<BlogPostPostItemsWrapper> getBlogPostItems(Long postId) throws IOException {
        Response<BaseApiWrapper<BlogPostPostItemsWrapper>> wrapperResponse = blogSapi.getBlogPostItems(postId).execute();

        if (wrapperResponse.isSuccessful() && wrapperResponse.body() != null && wrapperResponse.body().getData() != null) {
            // The items list is copied into a new BlogPostPostItemsWrapper; this method has no
            // relogin check.
            return new BaseApiWrapper<>(new BlogPostPostItemsWrapper(wrapperResponse.body().getData().getItems()), null);
        } else if (!wrapperResponse.isSuccessful()) {
            ErrorWrapper errorWrapper = toErrorWrapper(wrapperResponse);
            return new BaseApiWrapper<>(null, errorWrapper);
        } else {
            ErrorWrapper errorWrapper = wrapperResponse.body().getError();
            return new BaseApiWrapper<>(null, errorWrapper);
        }
    }

    @Override
    public BaseApiWrapper<BlogPostsWrapper> getBlogPost(String cursor) throws IOException {
        // Sends the cursor as given, with no relogin retry; through toPostsWrapper the result
        // carries the next cursor.
        Response<BaseApiWrapper<BlogPostsWrapper>> wrapperResponse = blogSapi.getBlogPost(cursor).execute();

        return toPostsWrapper(wrapperResponse);
    }
}
