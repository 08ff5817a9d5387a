/*
 * Label list fragment set up to show album labels as a grid. It also drives a floating action
 * button that creates a new label. The factory packs every setting into the arguments bundle. When
 * the button is handed to the fragment, it is shown, its clicks request a new label, and it hides
 * during vertical scrolling and reappears when scrolling stops. The create-label menu item is
 * hidden whenever the menu holds it.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.client.source.Labels;
import com.gallavio.zefiro.R;

import fab.FabListener;
import uk.co.markormesher.android_fab.FloatingActionButton;

public class AlbumsGridFragment extends LabelsFragment implements FabListener {

    /**
     * Created once and reused, so repeated attachments do not pile up listener instances.
     */
    private RecyclerView.OnScrollListener scrollListener = null;

    /**
     * Arguments: source plugin id 2048, label origins DEFAULT and SHARED, the "ALBUMS_DETAILED"
     * provider, GRID layout, and a minimum cell size in pixels taken from the common preview width
     * dimension.
     */
    public static AlbumsGridFragment newInstance(Context context) {

        AlbumsGridFragment fragment = new AlbumsGridFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        bundle.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",
                new String[]{Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString()});
        bundle.putString("EXTRA_LABELS_PROVIDER_TYPE", "ALBUMS_DETAILED");

        bundle.putString("EXTRA_LAYOUT_TYPE", "GRID");
        bundle.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE",
                context.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_width));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Click target for the button; the View argument is ignored.
     */
    private void onFabClicked(View view) {
        onCreateLabelRequested();
    }

    /**
     * Shows the button, routes its clicks to label creation, and starts hiding it while the list
     * scrolls.
     */
    @Override
    public void onFabClicked(final FloatingActionButton fab) {
        fab.show();
        fab.setOnClickListener(this::onFabClicked);
        attachScrollListener(fab);
    }

    /**
     * Does nothing while the list does not exist. The listener captures the fab passed on its
     * first creation. Removing it before adding it keeps a repeated call from registering it twice
     * on the same list.
     */
    private void attachScrollListener(FloatingActionButton fab) {

        if (list != null) {
            if (scrollListener == null) {

                scrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (!fab.isShown()) {
                                fab.show();
                            }
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Any vertical movement hides the button; when scrolling goes idle,
                        // onScrollStateChanged shows it again.
                        if (dy != 0) {
                            if (fab.isShown()) {
                                fab.hide(false);
                            }
                        }
                    }
                };
            }
            list.removeOnScrollListener(scrollListener);
            list.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Guarded because the inflated menu may not contain the create item.
        if(menu.findItem(R.id.menuid_label_create) != null) {
            menu.findItem(R.id.menuid_label_create).setVisible(false);
        }
    }
}
