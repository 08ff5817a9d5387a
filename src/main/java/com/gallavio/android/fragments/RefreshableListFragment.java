/*
 * Displays a fixed list of type-selection suggestions for one sync source in a RecyclerView. The
 * source is found by an int id taken from the fragment arguments. A lazily created
 * TypeSelectionIconController turns it into PendingAction suggestions, which a ThumbnailAdapter
 * displays once the view is created.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.family.TypeSelectionIconController;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PendingAction;
import com.gallavio.client.controller.TypeSelectionViewController;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.zefiro.R;

import java.util.List;

public class RefreshableListFragment extends BaseFragment {

    private TypeSelectionViewController typeSelectionController;

    private RecyclerView recyclerView;

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        public ListViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Created on first use and then reused for the fragment's lifetime.
     */
    private TypeSelectionViewController getTypeSelectionController() {
        if (typeSelectionController == null) {
            typeSelectionController = new TypeSelectionIconController();
        }
        return typeSelectionController;
    }

    protected AbstractSource getRefreshablePlugin() {
        // Arguments must be set, or args.getInt throws a NullPointerException. A missing key makes
        // Bundle.getInt return 0, and that id is then looked up.
        Bundle args = getArguments();
        int pluginId = args.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        AbstractSource plugin = Controller.getInstance().getConnector().getSyncSource(pluginId);
        return plugin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layunscrollablelist, container, false);
        recyclerView = view.findViewById(R.id.unscrollablelist_recyclerview);
        // Uses container's context, so container must be non-null when this view is inflated.
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        RecyclerView.Adapter adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    protected RecyclerView.Adapter createAdapter() {
        AbstractSource plugin = getRefreshablePlugin();
        // The suggestion list is computed once, when the adapter is created, and is not refreshed
        // by this fragment.
        List<PendingAction> suggestions = getTypeSelectionController().getSuggestions(plugin);
        return new ThumbnailAdapter(getContext(), suggestions);
    }

}
