package app.blog;

import app.blog2.BlogContext;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.dal.BlogRepository;
import com.gallavio.media.model.Item;

import io.reactivex.l_2;
import io.reactivex.p_2;
import io.reactivex.s_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlogManager {

    private BlogRepository dataStore;

    public BlogManager(BlogRepository dataStore) {
        this.dataStore = dataStore;
    }

    // Fetches the items of the given posts; the posts are returned unchanged.
    private List<BlogPost> resolvePosts(List<BlogPost> posts) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (BlogPost post : posts) {
            ids.add(post.getId());
        }
        List<Long> items = dataStore.getBlogPostItemsIds(ids).blockingSingle();
        return posts;
    }

    /**
     * resolvePosts runs only when the returned source invokes the callable, not when loadPosts is
     * called.
     */
    public s_2<List<BlogPost>> loadPosts(List<BlogPost> posts) {
        return s_2.fromCallable(() -> resolvePosts(posts));
    }

    /**
     * Any failure of the repository call is swallowed, and the passed-in list is returned in its
     * place.
     */
    private BlogPostCursorList loadBlogPostCursor(BlogPostCursorList blogPostCursorList) throws Exception {
        try {
            blogPostCursorList = dataStore.getBlogPost().blockingSingle();
        } catch (Exception ignored) {}
        return blogPostCursorList;
    }

    public l_2<BlogContext> observeBlogState() {
        // This empty list with a null second argument is the fallback used when loading the cursor
        // fails.
        final BlogPostCursorList blogPostCursorList = new BlogPostCursorList(Collections.emptyList(), null);
        l_2<BlogPostCursorList> blogPostCursorSource = l_2.v(() -> loadBlogPostCursor(blogPostCursorList));
        return l_2.V(dataStore.getBlogWrapper(),
                blogPostCursorSource,
                BlogManager::buildBlogState)
                .M(xi.a_2.c());
    }

    private static BlogContext buildBlogState(BlogWrapper wrapper, BlogPostCursorList cursor) throws Exception {
        return BlogContext.create(wrapper.getBlog(), wrapper.getAuthorProfile(), cursor);
    }

    public s_2<BlogPostCursorList> getBlogPosts() {
        return dataStore.getBlogPost();
    }

    public s_2<BlogPostCursorList> getBlogPostsBy(String author) {
        return dataStore.getBlogPost(author);
    }

    public s_2<List<Item>> getPostItems(Long postId) {
        return dataStore.getBlogPostItems(postId);
    }

    private String getBlogUrl() throws Exception {
        if (dataStore.getBlogWrapper().x().e()) throw new Exception("Cannot get blog url because Blog does not exist");
        Blog blog = dataStore.getBlogWrapper().c().getBlog();
        if (blog.isPublic()) {
            // ok blog is public
            return blog.getUrl();
        }
        // A private blog is made public and saved before its URL is returned, so asking for the
        // URL changes the stored blog.
        blog.setPublic(true);
        return dataStore.saveBlog(blog).blockingSingle().getUrl();
    }

    public s_2<String> getBlogUrlAsync() {
        return s_2.fromCallable(this::getBlogUrl);
    }

    /**
     * A non-null wrapper maps to a single true; a null one yields l_2.p() instead.
     */
    private static p_2 presenceSignal(BlogWrapper wrapper) throws Exception {
        return wrapper != null
                ? l_2.y(true)
                : l_2.p();
    }

    public l_2<Boolean> checkBlogAvailable() {
        l_2<BlogWrapper> wrapperSource = dataStore.getBlogWrapper();
        return wrapperSource.r(BlogManager::presenceSignal);
    }

    private Blog updateBlog(Blog blog) throws Exception {
        l_2<BlogWrapper> retrievedBlog = dataStore.getBlogWrapper();
        if (retrievedBlog.x().e()) {
            // There is no blog yet, so the given one is saved.
            return dataStore.saveBlog(blog).blockingSingle();
        } else {
            // Blog exists already we update the fields needed.
            Blog currentBlog = retrievedBlog.c().getBlog();
            // Only non-null fields of the given blog overwrite the stored one, so null means
            // "leave unchanged" and a field cannot be cleared here.
            if (blog.getName() != null) {
                currentBlog.setName(blog.getName());
            }
            if (blog.getTagline() != null) {
                currentBlog.setTagLine(blog.getTagline());
            }
            if (blog.getCoverid() != null) {
                currentBlog.setCoverid(blog.getCoverid());
            }
            if (blog.isPublic() != null) {
                currentBlog.setPublic(blog.isPublic());
            }
            return dataStore.saveBlog(currentBlog).blockingSingle();
        }
    }

    public s_2<Blog> updateBlogAsync(Blog blog) {
        return s_2.fromCallable(() -> updateBlog(blog));
    }

    public s_2<BlogPost> savePost(BlogPost createPost) {
        l_2<BlogWrapper> retrievedBlog = dataStore.getBlogWrapper();
        if (retrievedBlog.x().e()) {
            // The default blog is saved synchronously on the caller's thread before the post save
            // is returned.
            updateBlogAsync(Blog.createNewBlog()).blockingSingle();
        }
        return dataStore.saveBlogPost(createPost);

    }
}
