package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.fragments.SearchSuggestionFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

/**
 * Search screen limited to the gallery, started for SEARCH_SCREEN_GALLERY_ID. Its suggestion page
 * is SearchSuggestionFragment (faces, places, scenes, services and types of the gallery), given
 * the screen's extras: the source (REFRESHABLE_PLUGIN_ID_PARAM) and, from the face consent
 * notification/highlight, FACE_RECOGNITION_SHOW_DIALOG.
 */
public class AndroidSearchScreenGallery extends AndroidSearchScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            SearchSuggestionFragment suggestions = new SearchSuggestionFragment();
            suggestions.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_suggestions_container, suggestions)
                    .commit();
        }
    }
}
