/*
 * Drives a search screen for one plugin, which is looked up by id through the controller's
 * connector. showSuggestions() binds the plugin's grid into the view. search() forwards each query
 * to the listener set with setSearchListener(), logs it, and switches between the suggestion and
 * in-search states, hiding the suggestions while a non-empty query is shown.
 */
package com.gallavio.client.controller;

import app.analytics3.AnalyticsExtras;
import app.screen.ScreenNavigator;
import app.screen.ScreenResult;
import app.screen.SearchScreenView;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ThumbnailsGridView;

public class SearchScreenController {

    public static enum SearchScreenState {
        SUGGESTION_PAGE, IN_SEARCH_PAGE;
    }

    private SearchScreenView view;

    private final ScreenNavigator labelService;

    private ThumbnailsGridViewController gridController;

    private final RefreshablePlugin source;

    private TokenCallback searchListener;

    private SearchScreenState state;

    private final Labels labels;

    public SearchScreenController(SearchScreenView view, int sourceId,
                                  ScreenNavigator labelService, Labels labels) {

        this.view = view;
        this.labelService = labelService;
        this.source = Controller.getInstance().getConnector().getSourceById(sourceId);
        this.labels = labels;
    }

    /**
     * Updates the grid view
     */
    private void bindGridView() {

        // The settings result is shown and then cast to ThumbnailsGridView; any other type throws
        // ClassCastException here.
        ScreenResult screenResult = getSource().getSettings();

        view.showSearchResult(screenResult);

        //a convenient cast
        ThumbnailsGridView gridView = (ThumbnailsGridView) screenResult;
        gridController = gridView.getPresenter();
    }

    private void applyState(SearchScreenState newState) {

        // The view is told the new state first, then the suggestion visibility is set.
        view.setSearchState(newState);

        switch (newState) {

            case IN_SEARCH_PAGE:
                view.setSuggestionsVisible(false);
                break;

            case SUGGESTION_PAGE:
                view.setSuggestionsVisible(true);
                break;

            default:
                break;
        }
    }


    private void showGrid() {
        view.setSearchListener(gridController);
    }

    private void applyQuery(String token) {

        // Without a listener, the query is neither forwarded nor logged.
        if (searchListener != null) {
            searchListener.onSearchQuery(token);
            view.logSearchEvent(token, AnalyticsExtras.Companion.extraValueForSource(source.getName()));
        }
    }


    private void setState(SearchScreenState newState) {

        // Setting the same state again leaves the view untouched.
        if (state != newState) {

            state = newState;
            applyState(state);
        }
    }

    private void updateStateForQuery(String query) {

        // Only the empty string selects the suggestion page; null counts as a query and selects
        // the in-search page.
        boolean isEmpty = "".equals(query);
        setState(isEmpty ? SearchScreenState.SUGGESTION_PAGE :
                SearchScreenState.IN_SEARCH_PAGE);
    }


    public RefreshablePlugin getSource() {
        return source;
    }

    public void search(String token) {

        applyQuery(token);
        updateStateForQuery(token);
    }

    public void showSuggestions() {

        bindGridView();
        showGrid();

        // Assigned directly without applyState(), so the view is not updated here, and a following
        // empty search does not re-apply the suggestions.
        state = SearchScreenState.SUGGESTION_PAGE;
    }

    public void setSearchListener(TokenCallback listener) {
        this.searchListener = listener;
    }

    public void openLabel(Long labelId) {

        Label aLabel = labels.getLabel(labelId);

        // An unknown label id opens nothing.
        if (aLabel == null) {
            return;
        }

        labelService.openLabel(aLabel, false);
    }
}
