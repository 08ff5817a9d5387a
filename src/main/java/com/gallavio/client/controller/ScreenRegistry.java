package com.gallavio.client.controller;

import app.screen.ScreenResult;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.ui.ThumbnailsGridView;

import messages.MessageLookup;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a mapping between screen IDs and screen objects. Subclasses
 * create the views for the given screen IDs.
 */
public abstract class ScreenRegistry {

    /**
     * All available screens.
     */
    protected final Map<Integer, Object> screens;

    /**
     * The associated data source.
     */
    protected RefreshablePlugin dataSource;

    /**
     * The localized messages used by this registry.
     */
    protected MessageLookup resources;

    /**
     * Creates a new instance of the <code>ScreenRegistry</code> with the given
     * dependencies
     *
     * @param dataSource the original data source from which items should be
     * fetched for these views
     * @param resources the localized messages lookup queries mapping message
     * keys to localized messages.
     */
    public ScreenRegistry(RefreshablePlugin dataSource, MessageLookup resources) {
        // Keyed by screen id. Values may be any object, but getScreen returns only those that are
        // ScreenResult.
        this.screens = new HashMap<Integer, Object>();
        this.dataSource = dataSource;
        this.resources = resources;
    }

    /**
     * Returns the {@link ThumbnailsGridView} particular implementation
     * associated with the given screen ID, or null if no {@link ThumbnailsGridView} was associated with the
     * given screen ID.
     *
     * @param screenId the ID of the required screen
     * @return the ThumbnailsGridView instance or null if this doesn't exist
     */
    public ThumbnailsGridView getGridView(int screenId) {
        // Goes through getScreen, so a grid view that is not also a ScreenResult yields null here.
        ScreenResult r = this.getScreen(screenId);
        if (r instanceof ThumbnailsGridView) {
            return (ThumbnailsGridView) r;
        } else {
            return null;
        }
    }

    /**
     * Returns the screen associated with the given screen ID, or null if no
     * screen was associated with the given screen ID.
     *
     * @param screenId the ID of the required screen
     * @return the screen instance or null if this doesn't exist
     */
    public ScreenResult getScreen(int screenId) {
        // Unknown ids and stored objects that are not ScreenResult both give null.
        Object screen = screens.get(screenId);
        if (screen instanceof ScreenResult) {
            return (ScreenResult) screen;
        } else {
            return null;
        }
    }
    
    public void refreshScreen(int screenId) {
        ScreenResult screen = getScreen(screenId);
        // False for null, so a missing screen is ignored.
        if(screen instanceof ScreenResult) {
            screen.onConfirm();
        }
    }

    /**
     * Creates the view for the given screen ID.
     *
     * @param screenId the id of the screen to create
     * @return the created screen view
     */
    public abstract Object createView(int screenId);

    /**
     * Creates the particular ThumbnailsGridView object.
     *
     * @return the created grid view
     */
    public abstract ThumbnailsGridView createGridView();

    /**
     * Replaces any screen already stored under the same id.
     */
    public void putScreen(int screenId, Object screen) {
        screens.put(screenId, screen);
    }

    public void refreshGrids() {
        Collection<Object> values = screens.values();
        // Unlike getGridView, this looks at every stored value, whether or not it is a
        // ScreenResult.
        for (Object view : values) {
            if (view instanceof ThumbnailsGridView) {
                ((ThumbnailsGridView) view).refresh();
            }
        }
    }

    public abstract int getItemCount();


    public abstract int getColumnCount();

    public abstract String getTitle(int pageIndex);
    
    public abstract RefreshablePlugin getDataSource();

    public abstract int getSelectedIndex();


    public abstract void loadView(int position);

    public abstract boolean isLoaded(int position);

}
