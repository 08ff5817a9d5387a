/*
 * Search screen contract that does not extend ScreenView: it takes a search listener, shows
 * results, toggles suggestions, sets the search state and logs search events.
 */
package app.screen;

import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.controller.TokenCallback;

public interface SearchScreenView {

    void setSearchListener(TokenCallback callback);

    void showSearchResult(ScreenResult screenRun);

    void setSuggestionsVisible(boolean visible);

    void setSearchState(SearchScreenController.SearchScreenState state);

    void logSearchEvent(String event, ExtraValue value);
}
