/*
 * Three-tab pager registry over one data source: positions 0, 1 and 2 are the all, labels and
 * artists tabs. Titles are resource messages keyed per tab, with the source name passed along. Tab
 * content comes straight from the source's settings, transport and storage objects respectively.
 * Positions outside 0 to 2 yield null for both title and content.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.ThumbnailsGridView;

import app.sync.refresh.RefreshablePlugin;
import app.screen.ScreenResult;

import ui.ThumbnailsScreen;

public class TabbedSourcePagerAdapter extends ScreenRegistry {

    public TabbedSourcePagerAdapter(RefreshablePlugin dataSource, Controller controller) {
        super(dataSource, controller.getSourceManager());
    }


    @Override
    public String getTitle(int position) {
        switch (position) {
            case 0:
                return resources.getMessageWithFallback("sourcepagerview_all", dataSource.getName());
            case 1:
                return resources.getMessageWithFallback("sourcepagerview_labels", dataSource.getName());
            case 2:
                return resources.getMessageWithFallback("sourcepagerview_artists", dataSource.getName());
            default:
                return null;
        }
    }

    @Override
    public RefreshablePlugin getDataSource() {
        return dataSource;
    }

    @Override
    public ThumbnailsGridView createGridView() {
        return getGridView(0);
    }

    @Override
    public int getSelectedIndex() {
        // Builds the tab 0 grid view and asks its presenter for the item count. A view that is not
        // a ThumbnailsScreen yields 0.
        ThumbnailsGridView screen = createGridView();
        return screen instanceof ThumbnailsScreen ? ((ThumbnailsScreen) screen).getPresenter().getItemCount() : 0;
    }

    @Override
    public boolean isLoaded(int position) {
        ScreenResult screen = getScreen(position);
        // Reports the result of the screen's onBackPressed, and false for screens that are not a
        // ThumbnailsScreen.
        return screen instanceof ThumbnailsScreen ? ((ThumbnailsScreen) screen).onBackPressed() : false;
    }

    @Override
    public int getColumnCount(){
        // Three columns only for the source with id 512; any other source, or none, gets two.
        return dataSource == null || dataSource.getId() != 512 ? 2 : 3;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public void loadView(int position) {
        // The labels tab at position 1 is never refreshed here; other positions go to
        // refreshScreen.
        if(position != 1){
            refreshScreen(position);
        }
    }

    @Override
    public Object createView(int position) {
        switch (position) {
            case 0:
                return getAllTabContent();
            case 1:
                return getLabelsTabContent();
            case 2:
                return getArtistsTabContent();
            default:
                return null;
        }
    }

    private Object getArtistsTabContent() {
        return dataSource.getStorage();
    }

    private Object getAllTabContent() {
        return dataSource.getSettings();
    }

    private Object getLabelsTabContent() {
        return dataSource.getTransport();
    }
}
