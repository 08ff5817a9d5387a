/*
 * Shows a search-suggestion screen with three label rows (faces, places, scenes), plus two child
 * fragments for a sync source picked by the plugin id in the fragment arguments. onCreateView
 * builds the rows and adds the children. onStart loads the rows, onResume refreshes their adapters
 * and onDetach releases them. A click on a row header opens the labels screen for that row's
 * origin, and picking a single label is passed to the sync manager.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.zefiro.R;

import app.screen.ScreenView;

import java.util.HashMap;

public class SearchSuggestionFragment extends BaseFragment implements LabelsViewController.LabelSelectionListener {

    SearchSuggestionRow geolocalizedLabels;
    ScenesOriginThumbSuggestionRow taggedLabels;
    FaceOriginThumbSuggestionRow facesLabels;

    /**
     * Looks the source up again on each call from the "REFRESHABLE_PLUGIN_ID_PARAM" argument, so
     * the arguments must be set before any lifecycle callback runs.
     */
    private AbstractSource getRefreshablePlugin() {
        int pluginId = getArguments().getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        return Controller.getInstance().getConnector().getSyncSource(pluginId);
    }

    /**
     * Passes the same plugin id on to the list fragment under the same key, so both fragments
     * resolve the same source.
     */
    private Fragment createTypesFragment() {
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getRefreshablePlugin().getId());
        Fragment frag = new RefreshableListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fra_search_suggestion_gallery, container, false);

        View facesContainer = rootView.findViewById(R.id.faces_container);
        View geoContainer = rootView.findViewById(R.id.places_container);
        View taggedContainer = rootView.findViewById(R.id.scenes_container);

        // The three rows are always created together, so checking one field is enough to tell that
        // rows from an earlier view are still held; they are released before new ones replace
        // them.
        if (facesLabels != null) {
            geolocalizedLabels.release();
            taggedLabels.release();
            facesLabels.release();
        }

        Labels.Origin origin = Labels.Origin.FACE;
        facesLabels = (FaceOriginThumbSuggestionRow) new FaceOriginThumbSuggestionRow(facesContainer, origin.toString(),
                createClickListener(origin.toString(), true), getRefreshablePlugin(), (ScreenView) getScreen()).setListener(this);
        // Only the key's presence matters; its value is never read.
        if(getArguments().containsKey("FACE_RECOGNITION_SHOW_DIALOG")){
            facesLabels.showConsentDialog();
        }
        origin = Labels.Origin.GEOLOCALIZED;
        geolocalizedLabels = new SearchSuggestionRow(geoContainer, origin.toString(),
                createClickListener(origin.toString(), false), getRefreshablePlugin(), (ScreenView) getScreen()).setListener(this);
        origin = Labels.Origin.TAGGED;
        taggedLabels = (ScenesOriginThumbSuggestionRow) new ScenesOriginThumbSuggestionRow(taggedContainer, origin.toString(),
                createClickListener(origin.toString(), false), getRefreshablePlugin(), (ScreenView) getScreen()).setListener(this);

        // The child fragment manager restores children after recreation, so adding only when the
        // container is empty avoids stacking a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.sources_container) == null) {
            // The source's custom settings object must be a Fragment, or this cast throws.
            Fragment sourcesFragment = (Fragment) getRefreshablePlugin().getCustomSettings();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.sources_container, sourcesFragment)
                    .commit();
        }

        if (getChildFragmentManager().findFragmentById(R.id.types_container) == null) {
            Fragment typesFragment = createTypesFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.types_container, typesFragment)
                    .commit();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        geolocalizedLabels.release();
        taggedLabels.release();
        facesLabels.release();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after the load that onStart started, so the rows redraw with
        // whatever the adapters now hold.
        geolocalizedLabels.notifyAdapter();
        taggedLabels.notifyAdapter();
        facesLabels.notifyAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        geolocalizedLabels.load();
        taggedLabels.load();
        facesLabels.load();
    }

    /**
     * Only the faces row passes true for multiselect. Each click builds a new Bundle, with the
     * plugin id read at click time and a two-key order map stored as a Serializable.
     */
    protected View.OnClickListener createClickListener(final String origin, final boolean multiSelectSupported) {
        return v -> {
            Bundle args = new Bundle();
            args.putInt("EXTRA_REFRESHABLE_PLUGIN_ID", getRefreshablePlugin().getId());
            args.putString("EXTRA_ORIGIN", origin);
            args.putBoolean("EXTRA_LABELS_SUPPORT_MULTISELECT", multiSelectSupported);
            HashMap<String, Boolean> orderBy = new HashMap<>();
            orderBy.put("name", true);
            orderBy.put("last_updated", false);
            args.putSerializable("EXTRA_ORDER_BY", orderBy);

            Controller.getInstance().getSyncManager().showScreenBundle(Controller.ScreenID.LABELS_SCREEN, args);
        };
    }

    /**
     * Returning false keeps the rows from entering multiselect on this screen.
     */
    @Override
    public boolean startMultiselect(Label label) {
        return false;
    }

    @Override
    public void onLabelSelected(Label label, boolean selected) {
        Controller.getInstance().getSyncManager().openLabel(label, selected);
    }
}
