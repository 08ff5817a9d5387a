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

import io.reactivex.l_2;
import io.reactivex.s_2;

import java.util.List;

/**
 * Every call goes to BlogApi; nothing is cached in this class.
 */
public class BlogRepositoryImpl implements  BlogRepository {
    protected BlogApi blogApi;


    public BlogRepositoryImpl(BlogApi api) {
        blogApi = api;
    }

    /**
     * Returns the blog on success, null when the server answers BLG-1001, and throws SAPIException
     * for any other error code.
     */
    private BlogWrapper getBlogWrapperFromServer() throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::getBlogMessage);

        BaseApiWrapper<BlogWrapper> response = blogApi.getBlog2();

        if ((response.getError() == null) && (response.getData() != null)) {
            return response.getData();
        } else if (!response.getError().getCode().equals("BLG-1001")) { // "BLG-1001" means no blog is stored
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            return null;
        }
    }

    /**
     * Asks the API for the posts after the given cursor.
     */
    private BlogPostCursorList getBlogPostsFromServerByCursor(String cursor) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::fetchBlogPostsMessage);

        BaseApiWrapper<BlogPostsWrapper> response = blogApi.getBlogPost(cursor);

        // An error response is rethrown as SAPIException with the server's own code and message.
        if ((response.getError() != null) || (response.getData() == null)) {
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            // The cursor comes from the response envelope, not the data, and is paired with the
            // posts so a later getBlogPost(String) can continue from it.
            return new BlogPostCursorList(response.getData().getBlogPosts(), response.getCursor());
        }
    }

    /**
     * Same as the cursor variant, but the API is called without a cursor.
     */
    private BlogPostCursorList getBlogPostsFromServer() throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::fetchBlogPostsCursorMessage);

        BaseApiWrapper<BlogPostsWrapper> response = blogApi.getBlogPost();

        if ((response.getError() != null) || (response.getData() == null)) {
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            return new BlogPostCursorList(response.getData().getBlogPosts(), response.getCursor());
        }
    }

    private List<Item> getBlogPostItemsFromServer(Long blogPostId) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::fetchBlogPostItemsMessage);

        BaseApiWrapper<BlogPostPostItemsWrapper> response = blogApi.getBlogPostItems(blogPostId);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            return response.getData().getItems();
        }
    }

    private Blog saveBlogToServer(Blog blog) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::saveBlogMessage);

        BaseApiWrapper<Blog> response = blogApi.saveBlog(blog);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            return response.getData();
        }
    }

    private BlogPost saveBlogPostToServer(BlogPost blog) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::saveBlogPostMessage);

        BaseApiWrapper<BlogPost> response = blogApi.savePost(blog);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            return response.getData();
        }
    }

    /**
     * All async helpers build their stream with fromCallable and subscribeOn(xi.a_2.c()); keep new
     * ones the same so every server call is made the same way.
     */
    private s_2<Blog> saveBlogAsync(Blog blog) {
        return s_2.fromCallable(() -> saveBlogToServer(blog))
                .subscribeOn(xi.a_2.c());
    }

    private s_2<BlogPost> saveBlogPostAsync(BlogPost post) {
        return s_2.fromCallable(() -> saveBlogPostToServer(post))
                .subscribeOn(xi.a_2.c());
    }

    private s_2<BlogPostItemsIdsWrapper> getBlogPostItemsIdsAsync(List<Long> canvasData) {
        return s_2.fromCallable(() -> saveBlogPostItemsIds(canvasData))
                .subscribeOn(xi.a_2.c());
    }

    /**
     * Uses l_2.v and M instead of fromCallable and subscribeOn, matching the l_2 type of
     * getBlogWrapper; the supplied method may return null for BLG-1001.
     */
    private l_2<BlogWrapper> getBlogWrapperAsync() {
        return l_2.v(this::getBlogWrapperFromServer)
                .M(xi.a_2.c());
    }

    private s_2<BlogPostCursorList> getBlogPostsAsync() {
        return s_2.fromCallable(this::getBlogPostsFromServer)
                .subscribeOn(xi.a_2.c());
    }

    private s_2<BlogPostCursorList> getBlogPostsByCursorAsync(String cursor) {
        return s_2.fromCallable(() -> getBlogPostsFromServerByCursor(cursor))
                .subscribeOn(xi.a_2.c());
    }

    private BlogPostItemsIdsWrapper saveBlogPostItemsIds(List canvasData) throws Exception {

        LogUtils.debug("BlogRepository", BlogRepositoryImpl::saveBlogPostItemsMessage);

        BaseApiWrapper<BlogPostItemsIdsWrapper> response = blogApi.deletePosts(canvasData);

        if ((response.getError() != null) || (response.getData() == null)) {
            throw new SAPIException(response.getError().getCode(), response.getError().getMessage());
        } else {
            return response.getData();
        }
    }

    @Override
    public s_2<BlogPost> saveBlogPost(BlogPost blog) {
        return saveBlogPostAsync(blog);
    }

    @Override
    public s_2<Blog> saveBlog(Blog blog) {
        return saveBlogAsync(blog);
    }

    @Override
    public l_2<BlogWrapper> getBlogWrapper() {
        return getBlogWrapperAsync();
    }

    /**
     * Only the id list of the wrapper reaches the caller.
     */
    @Override
    public s_2<List<Long>> getBlogPostItemsIds(List<Long> idsList) {
        return getBlogPostItemsIdsAsync(idsList)
                .map(BlogPostItemsIdsWrapper::getIds);
    }

    @Override
    public s_2<BlogPostCursorList> getBlogPost() {
        return getBlogPostsAsync();
    }

    @Override
    public s_2<List<Item>> getBlogPostItems(Long blogPostId) {
        return getBlogPostItemsAsync(blogPostId);
    }

    /**
     * Public, unlike the other async helpers, and also reached through getBlogPostItems.
     */
    public s_2<List<Item>> getBlogPostItemsAsync(Long blogPostId) {
        return s_2.fromCallable(() -> getBlogPostItemsFromServer(blogPostId))
                .subscribeOn(xi.a_2.c());
    }

    @Override
    public s_2<BlogPostCursorList> getBlogPost(String Cursor) {
        return getBlogPostsByCursorAsync(Cursor);
    }

    /**
     * Log messages are passed to LogUtils as method references rather than as built strings.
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
