/*
 * Keeps one flag, whether a blog exists, in the store obtained from the controller's notifier,
 * reading false until a value has been written; access goes through a lazily created single
 * instance.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import app.store.Store;

public class BlogExistenceStore {
    private static BlogExistenceStore instance;
    private Store store;

    private BlogExistenceStore() {
        this.store = Controller.getInstance().getNotifier();
    }

    public static BlogExistenceStore getInstance() {
        if (instance == null) {
            instance = new BlogExistenceStore();
        }
        return instance;
    }

    public boolean isBlogExists() {
        return store.getOrDefault("is_blog_exists_key", Boolean.class, false);
    }

    public void setBlogExists(boolean blogExists) {
        store.put("is_blog_exists_key", blogExists);
    }
}
