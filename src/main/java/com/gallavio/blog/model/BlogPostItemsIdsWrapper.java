package com.gallavio.blog.model;

import java.io.Serializable;
import java.util.List;

/**
 * The ids of the posts a delete call removed.
 */
public class BlogPostItemsIdsWrapper implements Serializable {

    private final List<Long> ids;

    public BlogPostItemsIdsWrapper(List<Long> ids) {
        this.ids = ids;
    }

    public List<Long> getIds() {
        return ids;
    }
}
