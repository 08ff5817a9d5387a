/*
 * Serves a three-page pager over a family plugin: page 0 is the gallery source, 1 the docs source
 * and 2 the members list, each with its own title. The constructor casts the data source to
 * FamilyPlugin and registers one metadata listener for two bus message types, so
 * unregisterMetadataListeners must be called when the owning view goes away. currentPage remembers
 * the last position passed to createView or getScreen, and isLoaded inspects the grid view of that
 * page.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.ui.ThumbnailsGridView;

import app.family.storage.FamilyPlugin;
import app.screen.ScreenResult;
import app.sync.refresh.RefreshablePlugin;
import eventbus.GlobalEventBus;

import java.io.IOException;

public class MediaPagerController extends ScreenRegistry {
    private final FamilyPlugin mediaPager;
    private final FolderChangeListener listener;
    private MetadataChangeListener metadataChangeListener;
    /**
     * Starts at -1 and is overwritten by createView and getScreen, so it holds the last position
     * requested from either method.
     */
    private int currentPage = -1;

    public MediaPagerController(RefreshablePlugin dataSource, Controller controller, FolderChangeListener listener) {
        super(dataSource, controller.getSourceManager());
        // The cast requires a FamilyPlugin; any other RefreshablePlugin fails here with
        // ClassCastException before the listeners are registered.
        this.mediaPager = (FamilyPlugin) dataSource;
        this.listener = listener;

        registerMetadataListeners();
    }


    private Object getDocsSource() {
        return mediaPager.getDocsSource();
    }

    private Object getGallerySource() {
        return mediaPager.getGallerySource();
    }

    private Object getMembersSource() {
        return mediaPager.getMembersSource();
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public final int getColumnCount() {
        return 3;
    }

    /**
     * Only pages 0 and 1 have sizes, 2048 and 256; any other page, the members page included,
     * gives -1.
     */
    public int getPageSize(int page) {
        switch (page) {
            case 0:
                return 2048;
            case 1:
                return 256;
            default:
                return -1;
        }
    }

    @Override
    public Object createView(int position) {
        currentPage = position;
        switch (position) {
            case 0:
                return getGallerySource();
            case 1:
                return getDocsSource();
            case 2:
                return getMembersSource();
            default:
                return null;
        }
    }

    @Override
    public ThumbnailsGridView createGridView() {
        return getGridView(0);
    }

    @Override
    public String getTitle(int position) {
        switch (position) {
            case 0:
                // The gallery and docs titles fill a two-part message with the data source's name.
                // The members title is a fixed message, and positions past 2 give null.
                return resources.getPairMessage("sourcepagerview_gallery", dataSource.getName());
            case 1:
                return resources.getPairMessage("sourcepagerview_docs", dataSource.getName());
            case 2:
                return resources.getMessage("family_show_members_title");
            default:
                return null;
        }
    }

    @Override
    public RefreshablePlugin getDataSource() {
        return mediaPager;
    }

    @Override
    public int getSelectedIndex() {
        try {
            // Reports the number of rows in the active table; if counting throws IOException, the
            // trace is printed and 0 is returned.
            return mediaPager.getActiveTable().countAll();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public ScreenResult getScreen(int position) {
        currentPage = position;
        return super.getScreen(position);
    }

    @Override
    public boolean isLoaded(int position) {
        // The position argument is not used. The answer comes from the grid view of currentPage,
        // and it is false when that view is missing.
        ThumbnailsGridView activeView = getGridView(currentPage);
        return activeView != null && activeView.onBackPressed();
    }

    @Override
    public void loadView(int position) {
        refreshScreen(position);
    }

    protected void registerMetadataListeners() {
        // The same listener instance is registered for both message classes, and the unregister
        // method removes it from both.
        metadataChangeListener = new MetadataChangeListener(mediaPager.getActiveTable(), mediaPager);
        metadataChangeListener.setListener(listener);

        GlobalEventBus.register(MetadataBusMessage.class, metadataChangeListener);
        GlobalEventBus.register(MetadataMultipleOperationsBusMessage.class, metadataChangeListener);
    }

    /**
     * Called when the view owning the controller is destroyed: a listener left on the bus would
     * call that view, which throws and ends the delivery to the listeners after it.
     */
    public void unregisterMetadataListeners() {
        GlobalEventBus.unregister(MetadataBusMessage.class, metadataChangeListener);
        GlobalEventBus.unregister(MetadataMultipleOperationsBusMessage.class, metadataChangeListener);
    }
}
