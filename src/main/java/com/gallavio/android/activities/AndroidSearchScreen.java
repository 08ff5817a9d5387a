package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsHolder;
import app.screen.ScreenResult;
import app.screen.SearchScreenView;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.activities.view.SearchDebounceListener;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SearchScreenController;
import com.gallavio.client.controller.TokenCallback;
import com.gallavio.zefiro.R;

/**
 * Search screen, started for SEARCH_SCREEN_ID with the source (REFRESHABLE_PLUGIN_ID_PARAM) and
 * the hint (EXTRA_SEARCH_HINT) the display manager puts in its extras. The typed text goes to
 * SearchScreenController, which filters the source's own grid by it.
 */
public class AndroidSearchScreen extends ScreenBasicFragmentActivity implements SearchScreenView {

    private SearchScreenController presenter;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search_screen);
        Controller controller = Controller.getInstance();
        presenter = new SearchScreenController(this, getIntent().getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0),
                controller.getSyncManager(), controller.getLabels());
        presenter.showSuggestions();

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setQueryHint(getIntent().getStringExtra("EXTRA_SEARCH_HINT"));
        searchView.setOnQueryTextListener(new SearchDebounceListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The debounce calls back on its timer thread; the presenter updates views.
                runOnUiThread(() -> presenter.search(query));
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        }));
    }

    @Override
    public void setSearchListener(TokenCallback callback) {
        presenter.setSearchListener(callback);
    }

    @Override
    public void showSearchResult(ScreenResult screenRun) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.common_fragmentcontainer, (Fragment) screenRun)
                .commitNow();
    }

    @Override
    public void setSuggestionsVisible(boolean enabled) {
        findViewById(R.id.search_suggestions_container).setVisibility(enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.common_fragmentcontainer).setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setSearchState(SearchScreenController.SearchScreenState state) {
    }

    @Override
    public void logSearchEvent(String event, ExtraValue value) {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.ITEM, value);
        AnalyticsHolder.monitor.trackEvent(Event.SEARCH, extras);
    }
}
