package com.gallavio.android.activities;

import android.app.Activity;

import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Set collection screen, started for SET_COLLECTION_SCREEN_ID: the items of a shared label that is
 * not a gallery album (a docs set), listed like the documents source lists its files.
 */
public class AndroidSetCollectionScreen extends CollectionGridScreen implements ScreenView {

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
    }
}
