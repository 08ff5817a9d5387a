/*
 * Albums tab built on LabelsFragment. newInstance packs the arguments the base class reads. The
 * overrides supply the label adapter, a collaborative presenter and a vertical list with dividers,
 * and leave the tab without an options menu of its own.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.BaseLabelsAdapter;
import adapter.LabelAdapter;
import app.montage.MontagePlayer;
import app.screen.ScreenView;

import com.gallavio.android.source.media.gallery.DividerItemDecoration;
import com.gallavio.client.controller.CollaborativeLabelsViewController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Labels;
import com.gallavio.zefiro.R;

public class LabelAlbumsFragment extends LabelsFragment {
    public static LabelAlbumsFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        // Labels of both the default and the shared origin are requested, passed as the enum names
        // in string form.
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        args.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");
        args.putString("EXTRA_LAYOUT_TYPE", "LIST");
        args.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", R.dimen.common_preview_pixel_width);

        LabelAlbumsFragment fragment = new LabelAlbumsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both menu callbacks are empty, so this tab adds no options menu items and changes none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //no options menu in the tab
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //no options menu in the tab
    }

    @Override
    protected BaseLabelsAdapter createLabelsAdapter() {
        return new LabelAdapter((ScreenView) getHostActivity(), presenter);
    }

    @Override
    protected LabelsViewController createPresenter() {
        // The presenter gets this fragment and the host screen as its views, plus a montage player
        // bound to this fragment; the remaining arguments and the view count are passed as is.
        CollaborativeLabelsViewController controller = CollaborativeLabelsViewController.create(
                this,
                (ScreenView) getHostActivity(),
                "name",
                true,
                MontagePlayer.forFragment(this));
        controller.setViewCount(2131232506);
        return controller;
    }


    @Override
    protected void setupList(View root) {
        // The base setup runs first so that list exists; dividers and a LinearLayoutManager then
        // give a single vertical column.
        super.setupList(root);
        DividerItemDecoration divider = new DividerItemDecoration(getActivity());
        list.addItemDecoration(divider);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
    }
}
