/*
 * View contract for a thumbnail screen laid out as a list, grid or mosaic, offering work posting,
 * back handling, loading state, refresh, title and its presenter.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.ThumbnailsGridViewController;

import app.screen.ErrorView;
import app.screen.ProgressView;
import app.screen.ScreenResult;

import analytics.monitor.AnalyticsFlusher;

public interface ThumbnailsGridView extends ScreenResult, AnalyticsFlusher, ProgressView, ErrorView {

    enum LayoutType {
        List,
        Grid,
        Mosaic;
        /**
         * Maps 0 to List, 1 to Grid and 2 to Mosaic by comparing against each constant's ordinal;
         * any other value, such as -1 or 3, returns null.
         */
        public static LayoutType fromOrdinal(int oridinal) {
            LayoutType layoutType = null;
            if (List.ordinal() == oridinal) {
                layoutType = List;
            } else if (Grid.ordinal() == oridinal) {
                layoutType = Grid;
            } else if (Mosaic.ordinal() == oridinal) {
                layoutType = Mosaic;
            }
            return layoutType;
        }
    }

    void post(Runnable runnable);
    boolean onBackPressed();
    void setLoading(boolean isLoading);
    void refresh();
    String  getTitle();
    ThumbnailsGridViewController getPresenter();
}
