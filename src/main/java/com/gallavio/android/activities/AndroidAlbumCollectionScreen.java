/*
 * Shows an album's items in a mosaic grid under a collapsing header that holds the album name, an
 * items/share summary, a cover image and a play-montage button. The base class's onCreate calls
 * initCollectionSource, which creates coverProvider. This class's onCreate then finds the header
 * views, starts a labels sync watcher with this screen as its listener, and loads the label to
 * fill the header and start the cover download. An app-bar offset listener moves the title between
 * the expanded header and the collapsed toolbar and fades the album details in or out. The montage
 * button and its first-use tooltip are shown or removed through setPlayMontageVisible and
 * setMontageTooltipVisible.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import io.reactivex.disposables.CompositeDisposable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DestroyableListener;
import com.gallavio.client.controller.LabelsSyncWatcher;
import com.gallavio.client.controller.MontagePopupController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.RemoteLabelBitmapsProvider;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.wiring.AppFactory;

import it.sephiroth.android.library.tooltip.Tooltip;

import app.screen.RefreshView;

public class AndroidAlbumCollectionScreen
        extends CollectionGridScreen
        implements RefreshView {

    private DestroyableListener collectionController;
    private MontagePopupController sourceController;

    private Toolbar toolbar;
    private AppBarLayout appBar;
    private ImageView coverImage;
    private RelativeLayout albumDetails;
    private CollapsingToolbarLayout collapsingToolbar;

    private RemoteLabelBitmapsProvider coverProvider;

    private boolean titleVisible = true;
    private boolean coverVisible = false;

    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void initCollectionSource() {
        super.initCollectionSource();

        coverProvider = AppFactory.createNavigationUi();

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.actalbumsourcefilteredview;
    }

    @Override
    protected ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Mosaic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // coverProvider must exist before loadLabel below, which ends in loadCoverImage;
        // super.onCreate sets it through initCollectionSource.

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coverImage = (ImageView) findViewById(R.id.cover_img_holder);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        albumDetails = (RelativeLayout) findViewById(R.id.cover_album_details);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // The watcher is destroyed in onDestroy.
        collectionController = LabelsSyncWatcher.create();
        collectionController.setEventListener(this);

        // Runs on the UI thread here, so its runOnUiThread call updates the header immediately.
        // That includes starting the cover load.
        loadLabel();

        setupAppBarListener();

        // Released in onDestroy through dispose.
        sourceController = new MontagePopupController(this, AppFactory.createUserFeatureCache(), Controller.getInstance().getCache());

        collapsingToolbar
                .findViewById(R.id.cover_items_play_montage)
                .setOnClickListener(this::onPlayMontageClicked);
    }

    private long getAlbumCoverId() {
        // The launching intent must carry extras; if the EXTRA_ALBUM_COVER_ID key is absent,
        // getLong reads it as 0.
        return getIntent().getExtras().getLong("EXTRA_ALBUM_COVER_ID");
    }

    private void loadCoverImage() {

        // getCover runs on a background thread, and onPostExecute sets the image back on the UI
        // thread.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {

                Bitmap bmp = coverProvider.getCover(getAlbumCoverId(), getSharedLabelId());
                // Uses the application's resources so the drawable is scaled for the display
                // density.
                Drawable albumDrawable = new BitmapDrawable(getApplicationContext().getResources(), bmp);
                return albumDrawable;
            }
            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    coverImage.setImageDrawable(result);
                }
            }
        }.execute();
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // For example, with a total scroll range of 500 and a 56-pixel toolbar, scrollRange is
        // 444. The offset runs from 0 (expanded) to -500. An offset of -300 keeps the title
        // hidden, while -450 shows it in the toolbar.
        int scrollRange = appBarLayout.getTotalScrollRange() - toolbar.getHeight();

        // The title moves to the toolbar only once the header is collapsed
        if (verticalOffset > -scrollRange) {
            setTitleVisible(false);

            // coverVisible stops the fade-in from restarting on every callback while the header
            // stays fully expanded at offset 0.
            if (verticalOffset == 0 && !coverVisible) {
                animateCoverDetails(true);
            }
        } else {
            setTitleVisible(true);
        }
    }

    private void setupAppBarListener() {
        appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> onAppBarOffsetChanged(appBarLayout, verticalOffset));
    }

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private void animateCoverDetails(boolean show) {

        AlphaAnimation fade = null;
        if (show) {
            fade = new AlphaAnimation(0, 1);
        } else {
            fade = new AlphaAnimation(1, 0);
        }

        // Recorded when the fade starts, not when it ends, so the offset listener's check sees the
        // new state at once.
        coverVisible = show;

        fade.setDuration(600);
        // Keeps the final alpha after the 600 ms fade. Visibility is not changed, so the details
        // keep their space in the layout while faded out.
        fade.setFillAfter(true);

        albumDetails.startAnimation(fade);
    }

    private void setTitleVisible(boolean visible) {

        // The offset listener fires on every scroll step, so this guard turns repeated calls with
        // the same state into no-ops.
        if (visible != titleVisible) {

            if (visible) {
                updateToolbarTitle();

                animateCoverDetails(false);

                // Copies the name that updateToolbarTitle has just written into the toolbar.
                collapsingToolbar.setTitle(toolbar.getTitle());
            } else {
                toolbar.setTitle("");

                // Blanks both titles while the header is expanded, so the name shows only in the
                // header's own text view.
                collapsingToolbar.setTitle(" ");
            }

            titleVisible = visible;
        }
    }

    private void updateToolbarTitle() {
        if (toolbar != null) {
            toolbar.setTitle(getLabelName());
        }
    }

    private void onPlayMontageClicked(View v) {
        playMontage();
    }

    /**
     * Looks up the label by its guid, then updates the header on the UI thread.
     */
    protected void loadLabel() {
        Labels labels = new Labels();

        Label label = labels.getLabelByGuid(getLabelId());

        runOnUiThread(() -> updateHeader(label));
    }

    private void updateHeader(Label label) {


        TextView name = (TextView) findViewById(R.id.cover_txt_album_name);

        name.setText(getLabelName());

        String shareInfo = label.getLabelItemsAndState(Controller.getInstance().getSourceManager());
        TextView txtLabelItemsAndState = (TextView) findViewById(R.id.cover_txt_items_share);
        txtLabelItemsAndState.setText(shareInfo);

        // While the header is expanded (titleVisible false), the collapsing title is left blank.
        if (titleVisible) {
            collapsingToolbar.setTitle(getLabelName());
        }

        loadCoverImage();
    }

    @Override
    public void refresh() {

        // Re-reads the label but refreshes only the items/share text; the name and cover stay as
        // they are.
        Labels labels = new Labels();
        Label label = labels.getLabelByGuid(getLabelId());

        // runOnUiThread lets refresh be called from any thread, because the text view is touched
        // only on the UI thread.
        runOnUiThread(() -> updateItemsShare(label));

    }

    private void updateItemsShare(Label label) {

        String shareInfo = label.getLabelItemsAndState(Controller.getInstance().getSourceManager());
        TextView txtLabelItemsAndState = (TextView) findViewById(R.id.cover_txt_items_share);
        txtLabelItemsAndState.setText(shareInfo);
    }

    @Override
    public void setPlayMontageVisible(boolean hasItemsInQueue) {

        if (hasItemsInQueue) {
            View v = collapsingToolbar.findViewById(R.id.cover_items_play_montage);
            // Posting to the view's queue lets this run from any thread; the visibility change
            // happens later on the UI thread.
            v.post(() -> showView(v));
        } else {
            View v = collapsingToolbar.findViewById(R.id.cover_items_play_montage);
            v.post(() -> hideView(v));
        }
    }

    @Override
    public void setMontageTooltipVisible(boolean isFirst) {

        if (!isFirst) {
            // Uses the same id as createStyledTooltip below, so remove finds the tooltip made
            // there.
            Tooltip.remove(this, 998);

            return;
        }

        String message = Controller.getInstance().getSourceManager().getString("try_montages_popup_message");

        View v = collapsingToolbar.findViewById(R.id.cover_items_play_montage);


        // Checks visibility right now, so it sees a change from setPlayMontageVisible only if that
        // change has already run from the view's queue.
        if (v != null && v.getVisibility() == View.VISIBLE) {
            Tooltip.make(this, JITTipsController.createStyledTooltip(v, message, 998).build()).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the sync watcher, any Rx subscriptions and the montage controller created in
        // onCreate.
        collectionController.destroy();

        if (disposables != null && !disposables.isDisposed())
            disposables.dispose();

        sourceController.dispose();
    }


    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // INVISIBLE rather than GONE, so the action-mode bar covers the toolbar's space without
        // the header layout shifting.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID;
    }
}
