package com.gallavio.blog.model;

import com.gallavio.media.model.Item;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The items of one post as the post items call returns them.
 */
public class BlogPostPostItemsWrapper implements Serializable {

    @SerializedName("items")
    private List<Item> items;

    public BlogPostPostItemsWrapper(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
