/*
 * Implements BlogRepository on top of BlogApi by wrapping each blocking server call in a cold
 * RxJava stream. Each call passes through two layers. A private FromServer or ToServer method
 * logs, calls blogApi, and turns an error or a missing payload into a SAPIException through
 * toSapiException. An Async wrapper then defers that method with fromCallable and runs it on the
 * io scheduler once subscribed. The public interface methods only delegate to these wrappers, and
 * nothing reaches the server until a stream is subscribed.
 */
package com.gallavio.dal;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.blog.model.BlogPostPostItemsWrapper;
import com.gallavio.blog.model.BlogPostsWrapper;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.blog.sapi.BlogApi;
import com.gallavio.media.model.Item;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.SAPIException;
import com.gallavio.util.LogUtils;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class BlogRepositoryImpl implements  BlogRepository {
    protected BlogApi blogApi;


    public BlogRepositoryImpl(BlogApi api) {
        blogApi = api;
    }

    /**
     * Builds the exception for a failed response. Callers reach here only when there is an error
     * object or the data is null, so a missing error object means the payload was absent. That
     * case gets a null code and a fixed message; otherwise the server's code and message are
     * carried over.
     */
    private static SAPIException toSapiException(BaseApiWrapper<?> response) {
        if (response.getError() == null) {
            return new SAPIException(null, "empty response from server");
        }
        return new SAPIException(response.getError().getCode(), response.getError().getMessage());
    }

    /**
     * Returns the blog, or null when the server reports BLG-1001. Any other error, or a response
     * with neither error nor data, throws. For example, error null with data present returns the
     * data, while error null with data null throws with the message "empty response from server".
     */
    private BlogWrapper getBlogWrapperFromServer() throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::getBlogMessage);

        BaseApiWrapper<BlogWrapper> response = blogApi.getBlog();

        if ((response.getError() == null) && (response.getData() != null)) {
            return response.getData();
        } else if (response.getError() == null || !response.getError().getCode().equals("BLG-1001")) { // "BLG-1001" means no blog is stored
            throw toSapiException(response);
        } else {
            // Maybe.fromCallable in getBlogWrapperAsync turns this null into an empty completion,
            // so subscribers get neither an item nor an error.
            return null;
        }
    }

    /**
     * Fetches the page for the given cursor. An error object or a null payload throws, as in the
     * other fetches.
     */
    private BlogPostCursorList getBlogPostsFromServerByCursor(String cursor) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::fetchBlogPostsMessage);

        BaseApiWrapper<BlogPostsWrapper> response = blogApi.getBlogPost(cursor);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw toSapiException(response);
        } else {
            // The cursor is read from the outer response rather than from the data payload, and is
            // paired with the posts.
            return new BlogPostCursorList(response.getData().getBlogPosts(), response.getCursor());
        }
    }

    /**
     * Same as the cursor version, but calls the no-argument blogApi.getBlogPost, so no cursor is
     * sent.
     */
    private BlogPostCursorList getBlogPostsFromServer() throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::fetchBlogPostsCursorMessage);

        BaseApiWrapper<BlogPostsWrapper> response = blogApi.getBlogPost();

        if ((response.getError() != null) || (response.getData() == null)) {
            throw toSapiException(response);
        } else {
            return new BlogPostCursorList(response.getData().getBlogPosts(), response.getCursor());
        }
    }

    /**
     * Returns the item list from the payload. Failure rules match the other fetches.
     */
    private List<Item> getBlogPostItemsFromServer(Long blogPostId) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::fetchBlogPostItemsMessage);

        BaseApiWrapper<BlogPostPostItemsWrapper> response = blogApi.getBlogPostItems(blogPostId);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw toSapiException(response);
        } else {
            return response.getData().getItems();
        }
    }

    /**
     * Returns the Blog taken from the response data, not the argument that was passed in.
     */
    private Blog saveBlogToServer(Blog blog) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::saveBlogMessage);

        BaseApiWrapper<Blog> response = blogApi.saveBlog(blog);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw toSapiException(response);
        } else {
            return response.getData();
        }
    }

    /**
     * Returns the BlogPost from the response data. Any error or a null payload throws.
     */
    private BlogPost saveBlogPostToServer(BlogPost blog) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::saveBlogPostMessage);

        BaseApiWrapper<BlogPost> response = blogApi.savePost(blog);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw toSapiException(response);
        } else {
            return response.getData();
        }
    }

    /**
     * All async helpers build their stream with fromCallable and subscribeOn(Schedulers.io()); keep new
     * ones the same so every server call is made the same way.
     */
    private Observable<Blog> saveBlogAsync(Blog blog) {
        // fromCallable defers the server call until subscription, and a thrown SAPIException
        // reaches subscribers as onError. subscribeOn keeps the blocking call off the subscriber's
        // thread.
        return Observable.fromCallable(() -> saveBlogToServer(blog))
                .subscribeOn(Schedulers.io());
    }

    private Observable<BlogPost> saveBlogPostAsync(BlogPost post) {
        return Observable.fromCallable(() -> saveBlogPostToServer(post))
                .subscribeOn(Schedulers.io());
    }

    /**
     * The wrapper emitted here is later mapped to its id list by getBlogPostItemsIds.
     */
    private Observable<BlogPostItemsIdsWrapper> getBlogPostItemsIdsAsync(List<Long> canvasData) {
        return Observable.fromCallable(() -> saveBlogPostItemsIds(canvasData))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Uses Maybe.fromCallable, matching the Maybe type of
     * getBlogWrapper; the supplied method may return null for BLG-1001.
     */
    private Maybe<BlogWrapper> getBlogWrapperAsync() {
        // Observable.fromCallable would signal an error for a null result instead of completing
        // empty, which is why this path alone can carry the BLG-1001 case.
        return Maybe.fromCallable(this::getBlogWrapperFromServer)
                .subscribeOn(Schedulers.io());
    }

    private Observable<BlogPostCursorList> getBlogPostsAsync() {
        return Observable.fromCallable(this::getBlogPostsFromServer)
                .subscribeOn(Schedulers.io());
    }

    private Observable<BlogPostCursorList> getBlogPostsByCursorAsync(String cursor) {
        return Observable.fromCallable(() -> getBlogPostsFromServerByCursor(cursor))
                .subscribeOn(Schedulers.io());
    }

    private BlogPostItemsIdsWrapper saveBlogPostItemsIds(List canvasData) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::saveBlogPostItemsMessage);

        // The ids go to blogApi.deletePosts, and the returned wrapper must have data or the call
        // throws.
        BaseApiWrapper<BlogPostItemsIdsWrapper> response = blogApi.deletePosts(canvasData);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw toSapiException(response);
        } else {
            return response.getData();
        }
    }

    /**
     * Delegates directly. The returned stream emits the server's copy of the post, or one error.
     */
    @Override
    public Observable<BlogPost> saveBlogPost(BlogPost blog) {
        return saveBlogPostAsync(blog);
    }

    @Override
    public Observable<Blog> saveBlog(Blog blog) {
        return saveBlogAsync(blog);
    }

    /**
     * Empty when no blog is stored, an error for other failures, otherwise one BlogWrapper.
     */
    @Override
    public Maybe<BlogWrapper> getBlogWrapper() {
        return getBlogWrapperAsync();
    }

    @Override
    public Observable<List<Long>> getBlogPostItemsIds(List<Long> idsList) {
        // The map runs only on success. A server error skips it and arrives as onError.
        return getBlogPostItemsIdsAsync(idsList)
                .map(BlogPostItemsIdsWrapper::getIds);
    }

    @Override
    public Observable<BlogPostCursorList> getBlogPost() {
        return getBlogPostsAsync();
    }

    @Override
    public Observable<List<Item>> getBlogPostItems(Long blogPostId) {
        return getBlogPostItemsAsync(blogPostId);
    }

    /**
     * Not declared in BlogRepository; getBlogPostItems delegates here. It follows the same
     * fromCallable and io pattern as the private helpers.
     */
    public Observable<List<Item>> getBlogPostItemsAsync(Long blogPostId) {
        return Observable.fromCallable(() -> getBlogPostItemsFromServer(blogPostId))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Fetches the page that the given cursor points at, using the cursor version of the server
     * call.
     */
    @Override
    public Observable<BlogPostCursorList> getBlogPost(String Cursor) {
        return getBlogPostsByCursorAsync(Cursor);
    }

    /**
     * Message suppliers for the log calls; each one is handed to LogUtils as a method reference.
     */
    private static String fetchBlogPostsMessage() {
        return "getting blogpost from server";
    }

    private static String fetchBlogPostsCursorMessage() {
        return "getting blogpost from server";
    }

    private static String fetchBlogPostItemsMessage() {
        return "getting blogpostitems from server";
    }

    private static String saveBlogMessage() {
        return "save blog from server";
    }

    private static String saveBlogPostMessage() {
        return "save blog from server";
    }

    private static String saveBlogPostItemsMessage() {
        return "save blog from server";
    }

    private static String getBlogMessage() {
        return "getting blog from server";
    }
}
