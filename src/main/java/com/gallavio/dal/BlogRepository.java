package com.gallavio.dal;

import com.gallavio.blog.model.Blog;
import com.gallavio.blog.model.BlogPost;
import com.gallavio.blog.model.BlogPostCursorList;
import com.gallavio.blog.model.BlogWrapper;
import com.gallavio.media.model.Item;

import io.reactivex.l_2;
import io.reactivex.s_2;

import java.util.List;

/**
 * Blog reads and writes; every method returns a stream, and the blog read uses l_2 rather than
 * s_2.
 */
public interface BlogRepository {
    s_2<BlogPost> saveBlogPost(BlogPost blogPost);

    s_2<Blog> saveBlog(Blog blog);

    l_2<BlogWrapper> getBlogWrapper();

    s_2<List<Long>> getBlogPostItemsIds(List<Long> ids);

    s_2<BlogPostCursorList> getBlogPost();

    /**
     * Takes a cursor string as carried by an earlier BlogPostCursorList.
     */
    s_2<BlogPostCursorList> getBlogPost(String Cursor);

    s_2<List<Item>> getBlogPostItems(Long blogPostId);
}
