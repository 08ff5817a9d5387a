package com.gallavio.dal;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.media.model.Item;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;

/**
 * Blog reads and writes; every method returns a stream, and the blog read uses Maybe rather than
 * Observable.
 */
public interface BlogRepository {
    Observable<BlogPost> saveBlogPost(BlogPost blogPost);

    Observable<Blog> saveBlog(Blog blog);

    Maybe<BlogWrapper> getBlogWrapper();

    Observable<List<Long>> getBlogPostItemsIds(List<Long> ids);

    Observable<BlogPostCursorList> getBlogPost();

    /**
     * Takes a cursor string as carried by an earlier BlogPostCursorList.
     */
    Observable<BlogPostCursorList> getBlogPost(String Cursor);

    Observable<List<Item>> getBlogPostItems(Long blogPostId);
}
