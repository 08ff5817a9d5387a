/*
 * Wraps a BlogRepository in RxJava streams for a single blog and its posts. Most methods call
 * blocking operators on the repository inside fromCallable. Their repository work therefore runs
 * when the returned stream is subscribed, on whatever scheduler the subscriber picks. Only
 * observeBlogState moves itself to the io scheduler. Before a post is saved, the code makes sure a
 * blog exists, creating a new one through updateBlog when the repository has none.
 */
package app.blog;

import app.blog2.BlogContext;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.dal.BlogRepository;
import com.gallavio.media.model.Item;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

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
        // Blocks until the repository answers for the collected ids; blockingSingle throws if the
        // stream completes with no item or emits more than one.
        List<Long> items = dataStore.getBlogPostItemsIds(ids).blockingSingle();
        return posts;
    }

    public Observable<List<BlogPost>> loadPosts(List<BlogPost> posts) {
        return Observable.fromCallable(() -> resolvePosts(posts));
    }

    private BlogPostCursorList loadBlogPostCursor(BlogPostCursorList blogPostCursorList) throws Exception {
        try {
            // If the repository stream fails or is empty, the exception is swallowed and the
            // cursor passed in is returned, so this method yields a value either way.
            blogPostCursorList = dataStore.getBlogPost().blockingSingle();
        } catch (Exception ignored) {}
        return blogPostCursorList;
    }

    public Maybe<BlogContext> observeBlogState() {
        // Fallback cursor with an empty post list and a null second argument, returned when
        // loading the real cursor throws.
        final BlogPostCursorList blogPostCursorList = new BlogPostCursorList(Collections.emptyList(), null);
        Maybe<BlogPostCursorList> blogPostCursorSource = Maybe.fromCallable(() -> loadBlogPostCursor(blogPostCursorList));
        // zip emits only when both sources yield a value, so with no stored blog wrapper the
        // result completes empty even though the post source always produces a cursor.
        return Maybe.zip(dataStore.getBlogWrapper(),
                blogPostCursorSource,
                BlogManager::buildBlogState)
                .subscribeOn(Schedulers.io());
    }

    private static BlogContext buildBlogState(BlogWrapper wrapper, BlogPostCursorList cursor) throws Exception {
        return BlogContext.create(wrapper.getBlog(), wrapper.getAuthorProfile(), cursor);
    }

    public Observable<BlogPostCursorList> getBlogPosts() {
        return dataStore.getBlogPost();
    }

    public Observable<BlogPostCursorList> getBlogPostsBy(String author) {
        return dataStore.getBlogPost(author);
    }

    public Observable<List<Item>> getPostItems(Long postId) {
        return dataStore.getBlogPostItems(postId);
    }

    private String getBlogUrl() throws Exception {
        // The wrapper Maybe is queried twice, first for presence and then for its value; with no
        // blog this throws instead of returning a URL.
        if (dataStore.getBlogWrapper().isEmpty().blockingGet()) throw new Exception("Cannot get blog url because Blog does not exist");
        Blog blog = dataStore.getBlogWrapper().blockingGet().getBlog();
        if (blog.isPublic()) {
            // ok blog is public
            return blog.getUrl();
        }
        // As a side effect, a non-public blog is switched to public and saved, and the URL is
        // taken from the copy the repository returns.
        blog.setPublic(true);
        return dataStore.saveBlog(blog).blockingSingle().getUrl();
    }

    public Observable<String> getBlogUrlAsync() {
        return Observable.fromCallable(this::getBlogUrl);
    }

    /**
     * A non-null wrapper maps to a single true; a null one yields an empty Maybe instead.
     */
    private static MaybeSource<Boolean> presenceSignal(BlogWrapper wrapper) throws Exception {
        return wrapper != null
                ? Maybe.just(true)
                : Maybe.empty();
    }

    public Maybe<Boolean> checkBlogAvailable() {
        Maybe<BlogWrapper> wrapperSource = dataStore.getBlogWrapper();
        return wrapperSource.flatMap(BlogManager::presenceSignal);
    }

    private Blog updateBlog(Blog blog) throws Exception {
        Maybe<BlogWrapper> retrievedBlog = dataStore.getBlogWrapper();
        if (retrievedBlog.isEmpty().blockingGet()) {
            // There is no blog yet, so the given one is saved.
            return dataStore.saveBlog(blog).blockingSingle();
        } else {
            // Blog exists already we update the fields needed.
            Blog currentBlog = retrievedBlog.blockingGet().getBlog();
            // Only non-null fields of the argument overwrite the stored blog; for example, a blog
            // with just a name set renames the stored one and keeps its tagline, cover id and
            // public flag.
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

    public Observable<Blog> updateBlogAsync(Blog blog) {
        return Observable.fromCallable(() -> updateBlog(blog));
    }

    public Observable<BlogPost> savePost(BlogPost createPost) {
        Maybe<BlogWrapper> retrievedBlog = dataStore.getBlogWrapper();
        // This presence check and any blog creation run synchronously when savePost is called, not
        // when the returned Observable is subscribed.
        if (retrievedBlog.isEmpty().blockingGet()) {
            updateBlogAsync(Blog.createNewBlog()).blockingSingle();
        }
        return dataStore.saveBlogPost(createPost);

    }
}
