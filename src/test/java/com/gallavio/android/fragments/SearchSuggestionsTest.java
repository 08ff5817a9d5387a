/*
 * Puts one uploaded picture on the server with two labels, one with origin "geolocalized" and one
 * with origin "tagged" marked suggested. It refreshes and syncs labels, then opens search from the
 * main screen. The checks cover, in order: the screen class, the place and scene suggestions as
 * shown text, the services list nested in the suggestion page, the label that tapping Paris opens,
 * and the suggestions hiding once a query is typed.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSearchScreen;
import com.gallavio.android.activities.AndroidSearchScreenGallery;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import app.platform.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Search suggestions: the main screen's search opens the gallery search screen, whose suggestion
 * page (SearchSuggestionFragment, with the source's services list SourceSelectionFragment) shows
 * the library's place and scene labels; picking a place opens that label, and typing swaps the
 * suggestions for the results.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SearchSuggestionsTest {

    @Test
    public void theGallerySearchSuggestsPlacesAndScenesAndOpensOne() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("places")) {
            String item = app.upload("picture", "eiffel.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // The uploaded item's string is spliced unquoted into the items array of each label's
            // JSON body.
            app.post("label?action=save", "{\"data\":{\"name\":\"Paris\",\"origin\":\"geolocalized\",\"items\":[" + item + "]}}");
            app.post("label?action=save", "{\"data\":{\"name\":\"Tower\",\"origin\":\"tagged\",\"suggested\":true,\"items\":[" + item + "]}}");
            // The source is refreshed and the worker awaited before the labels are synced, so the
            // item is in the library when its labels arrive.
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();

            AndroidMainScreen main = ScreenRoute.openMainScreen();
            ScreenRoute.forgetStarted();
            main.onSearchRequested();
            AndroidSearchScreen search = ScreenRoute.<AndroidSearchScreen>start(ScreenRoute.awaitNextStarted()).get();
            assertEquals(AndroidSearchScreenGallery.class, search.getClass());
            // The trailing newline makes Paris match as a whole shown line, not as the start of a
            // longer text.
            SignedInApp.await(() -> ShownText.of(search).contains("Paris\n"), "the place suggested");
            // Matches the lines in this order: the Scenes heading, a More entry, then Tower.
            SignedInApp.await(() -> ShownText.of(search).contains("Scenes\nMore\nTower\n"), "the scene suggested");
            // The services list sits two levels down: a child fragment of the fragment in the
            // suggestions container.
            assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.search_suggestions_container)
                    .getChildFragmentManager().findFragmentById(R.id.sources_container) instanceof SourceSelectionFragment);

            ScreenRoute.forgetStarted();
            // Clears earlier starts first, so the intent awaited next is the one this click
            // produces.
            ShownText.clickableAncestor(ShownText.withText(search.getWindow().getDecorView(), "Paris")).performClick();
            Intent opened = ScreenRoute.awaitNextStarted();
            // The label id comes from the "_label" extra, with -1 when it is absent; its name must
            // be Paris, not Tower.
            assertEquals("Paris", app.controller().getLabels().getLabel(opened.getLongExtra("_label", -1)).getName());

            ((SearchView) search.findViewById(R.id.searchView)).setQuery("eiffel", false);
            // Passing false only changes the query text without submitting it, so the container
            // hides from typing alone.
            SignedInApp.await(() -> search.findViewById(R.id.search_suggestions_container).getVisibility() == View.GONE,
                    "the suggestions give way to the results");
        }
    }
}
