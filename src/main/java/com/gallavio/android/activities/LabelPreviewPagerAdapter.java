/*
 * Pager adapter that builds each page fragment through the parent adapter and, when a label is
 * given, writes the itemBelongToLabel flag and the label id into the fragment's arguments. With a
 * null label the fragments are left as the parent made them.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.FragmentManager;

import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.source.Label;

import app.sync.refresh.RefreshablePlugin;

public class LabelPreviewPagerAdapter extends SourceHolderPagerAdapter {

    private Label label;

    public LabelPreviewPagerAdapter(Context context, FragmentManager fragmentManager,
                                    Cursor cursor, RefreshablePlugin plugin,
                                    Label label, PreviewerOption previewerOption) {
        super(context, fragmentManager, cursor, plugin, previewerOption);
        this.label = label;
    }

    @Override
    public SourceHolderFragment createFragment(Context context, Cursor cursor) {
        SourceHolderFragment sourceFragment = super.createFragment(context, cursor);
        if (label != null) {
            sourceFragment.getArguments().putBoolean("itemBelongToLabel", true);
            sourceFragment.getArguments().putLong("labelId", label.getId());
        }
        return sourceFragment;
    }
}
