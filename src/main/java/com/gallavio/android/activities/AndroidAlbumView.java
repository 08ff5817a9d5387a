/*
 * Shows an editable album with a collapsing header (name, date, items/share summary and cover
 * thumbnail) and a montage button. label, labelId, controller and appSource come from a
 * superclass. onCreate finds the header views, creates the montage popup controller and calls
 * loadLabelAndRefresh. That method loads the label and builds its items/share string on a
 * background scheduler, then calls refresh on the main thread to fill the header, titles and
 * cover. Every Rx subscription, including the cover thumbnail and bitmap decoding, goes into one
 * CompositeDisposable that is released in onDestroy. onResume starts a montage once when the
 * intent asks for auto-play.
 */
package com.gallavio.android.activities;

import io.reactivex.disposables.CompositeDisposable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.controller.ToggleListener;
import com.gallavio.client.controller.ItemRefreshController;
import com.gallavio.client.controller.MontagePopupController;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Size;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import messages.MessageLookup;

import android.AndroidMediaUtils;

import app.wiring.AppFactory;

import io.reactivex.Observable;
import it.sephiroth.android.library.tooltip.Tooltip;

import app.screen.LoadingView;

import app.montage.MontagePlayer;

public class AndroidAlbumView
        extends AndroidEditableLabelView
        implements LoadingView, ToggleListener {

    /**
     * Id of the last cover requested. loadCover does nothing while the label's cover id still
     * equals it, so a label whose cover id is 0 counts as already loaded.
     */
    private long coverId = 0;

    private AppBarLayout appBar;
    private RelativeLayout albumDetails;
    private ImageView coverImage;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;

    private boolean titleVisible = true;
    private boolean coverVisible = false;

    private CompositeDisposable disposables = new CompositeDisposable();

    private MontagePopupController collectionController;

    /**
     * Shared by the make and remove calls, so remove finds the tooltip shown earlier.
     */
    private int montageTooltipId = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer app = AppInitializer.getInstance();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coverImage = (ImageView) findViewById(R.id.cover_img_holder);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        albumDetails = (RelativeLayout) findViewById(R.id.cover_album_details);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // Disposed in onDestroy.
        collectionController = new MontagePopupController(this, AppFactory.createUserFeatureCache(), app.getController().getCache());

        loadLabelAndRefresh();
        setupAppBarListener();
        // If label is still null here, loadCover returns at once; refresh calls it again after the
        // background load.
        loadCover();

        collapsingToolbar
                .findViewById(R.id.cover_items_play_montage)
                .setOnClickListener(this::onCoverClicked);
    }

    private String getDateText() {

        // These getters return an empty string while label is null, so the header shows blanks
        // until the load finishes.
        if (label == null) {
            return "";
        }

        return label.getDateRepresentation();
    }

    private String getItemsShareText() {

        if (label == null) {
            return "";
        }

        return label.getLabelItemsAndState(Controller.getInstance().getSourceManager());

    }

    private String getAlbumName() {
        if (label == null) {
            return "";
        }

        return label.getName();
    }

    private void loadLabel() {
        Controller c = Controller.getInstance();

        // Runs on the background scheduler through loadLabelAsync and writes the inherited label
        // field, which the main thread reads later in refresh.
        label = c.getLabels().getLabel(labelId);
    }

    /**
     * Defers loadLabel until subscription, so it runs on the scheduler chosen in loadLabelAndRefresh.
     */
    private io.reactivex.Completable loadLabelAsync() {

        return io.reactivex.Completable.fromRunnable(() -> loadLabel());
    }

    private io.reactivex.Completable buildLabelInfoAsync() {

        // Runs after loadLabel in the same chain, so it sees the label just loaded; it does
        // nothing when no label was found.
        return io.reactivex.Completable.fromRunnable(() -> buildLabelItemString());
    }

    private void buildLabelItemString() {
        if (label == null)
            return;

        label.buildLabelItemAndShareString(appSource);
    }

    private void updateHeaderViews() {
        final String albumName = getAlbumName();
        final String dateText = getDateText();
        final String itemsShareString = getItemsShareText();

        TextView albamNameView = (TextView) findViewById(R.id.cover_txt_album_name);
        albamNameView.setText(albumName);

        TextView albamDateView = (TextView) findViewById(R.id.cover_txt_album_date);
        albamDateView.setText(dateText);

        TextView itemsShareView = (TextView) findViewById(R.id.cover_txt_items_share);
        itemsShareView.setText(itemsShareString);
    }

    private void setupAppBarListener() {
        appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> onAppBarOffsetChanged(appBarLayout, verticalOffset));
    }

    private void onCoverClicked(View v) {
        startMontage();
    }

    private static void showView(View v, boolean visible) {
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected ItemRefreshController createScreenController() {

        // Gives the controller a montage player bound to this activity as its label callback.
        LabelCallback labelCallback = MontagePlayer.forActivity(getScreenActivity());

        return new ItemRefreshController(controller, this, appSource, labelId, labelCallback);
    }


    @Override
    protected ItemRefreshController getLabelScreenController() {
        // createScreenController in this class returns an ItemRefreshController, which this cast
        // expects.
        return (ItemRefreshController) super.getLabelScreenController();
    }

    /**
     * Runs on the main thread at the end of loadLabelAndRefresh. Passing true forces the titles to
     * be rewritten with the new name even when the visibility state has not changed.
     */
    private void refresh() {
        updateHeaderViews();
        updateTitleVisibility(titleVisible, true);
        loadCover();
    }

    //Title handling

    private void setTitleVisible(boolean visible) {

        updateTitleVisibility(visible, false);

    }

    private void updateTitleVisibility(boolean visible, boolean refreshImage) {

        // Without refreshImage, the titles change only on a real switch between states, because
        // the offset listener calls this on every scroll step.
        if (refreshImage || visible != titleVisible) {

            if (visible) {
                getLabelScreenController().refreshTitle();

                animateCoverDetails(false);

                toolbar.setTitle(getAlbumName());
                collapsingToolbar.setTitle(getAlbumName());
            } else {
                toolbar.setTitle("");
                collapsingToolbar.setTitle(" ");
            }

            titleVisible = visible;
        }
    }

    private void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        // Subtracting twice the toolbar height makes the switch happen earlier. For example, with
        // a range of 600 and a 56-pixel toolbar, scrollRange is 488, so any offset at or below
        // -488 shows the title.
        int scrollRange = appBarLayout.getTotalScrollRange() - (toolbar.getHeight() * 2);

        if (verticalOffset > -scrollRange) {
            setTitleVisible(false);

            // coverVisible keeps the fade-in from restarting on each callback while the header
            // stays at offset 0.
            if (verticalOffset == 0 && !coverVisible) {
                animateCoverDetails(true);
            }
        } else {
            setTitleVisible(true);
        }
    }

    private void animateCoverDetails(boolean show) {

        AlphaAnimation fade = null;
        if (show) {
            fade = new AlphaAnimation(0, 1);
        } else {
            fade = new AlphaAnimation(1, 0);
        }

        coverVisible = show;

        fade.setDuration(600);
        // Keeps the final alpha after the 600 ms fade; the details keep their layout space because
        // visibility is unchanged.
        fade.setFillAfter(true);

        albumDetails.startAnimation(fade);
    }

    //Montage

    @Override
    public void setMontageTooltipVisible(boolean isFirst) {

        if (!isFirst) {
            Tooltip.remove(this, montageTooltipId);

            return;
        }

        View v = findViewById(R.id.cover_items_play_montage);
        if (v != null) {
            // Posted to the same queue as setPlayMontageVisible's visibility change. If that change was
            // posted first, this check sees its result.
            v.post(() -> showMontageTooltipIfVisible(v));
        }
    }

    @Override
    public void setPlayMontageVisible(boolean isSecond) {
        View v = findViewById(R.id.cover_items_play_montage);
        if (v != null) {
            v.post(() -> showView(v, isSecond));
        }

    }

    private void showMontageTooltipIfVisible(View v) {

        // Runs from the view's queue, after any visibility change that setPlayMontageVisible
        // posted earlier.
        if (v.getVisibility() == View.VISIBLE) {
            showMontageTooltip(v);
        }
    }

    private void showMontageTooltip(View v) {

        MessageLookup s = controller.getLocalization();
        String message = s.getString("try_montages_popup_message");

        Tooltip.make(this, JITTipsController.createStyledTooltip(v, message, montageTooltipId)).show();
    }

    //Covers

    private void loadCover() {

        // Skips the load when there is no label or the cover has not changed since the last call.
        if (label == null || coverId == label.getCoverId()) {
            return;
        }

        // Stored before the item lookup, so a cover whose item is not found is not looked up again
        // on later refreshes.
        coverId = label.getCoverId();

        StorageRecord item = MediaMetadataUtils.findItemById(coverId, appSource.getMetadataTable());

        if (item==null) {
            return;
        }

        ThumbnailsProvider thumbnails = new ThumbnailsProvider(appSource.getSyncHandler(), appSource.getSource(), Controller.getInstance());
        // Reads the view's current width and height, which are 0 before the view has been laid
        // out.
        Size thumbnailSize = new Size(coverImage.getWidth(), coverImage.getHeight());

        // Each thumbnail the provider emits goes to showThumbnail; errors are logged rather than
        // passed on.
        disposables.add(thumbnails
                .observeThumbnailsForSize(item, appSource, thumbnailSize)
                .subscribe(
                        (thumbnail) -> showThumbnail(thumbnail),
                        RxUtils.LOG_ERROR));
    }

    private static String getThumbnailPath(ThumbnailsProvider.ThumbnailInfo thumbnailInfo) throws Exception {

        // Prefers the preview path and falls back to the thumbnail path when there is no preview.
        return thumbnailInfo.previewPath != null
                ? thumbnailInfo.previewPath
                : thumbnailInfo.thumbnailPath;
    }

    private static Bitmap loadBitmap(String path) throws Exception {
        return AndroidMediaUtils.decodeCenterCrop(path, 2 );
    }

    public void showThumbnail(ThumbnailsProvider.ThumbnailInfo info) {

        // Finds the path, decodes the bitmap and wraps it on the background scheduler, then sets
        // the image on the main thread. Each call adds its own subscription, so several emissions
        // each decode separately.
        disposables.add(Observable
                .fromCallable(() -> getThumbnailPath(info))
                .map(AndroidAlbumView::loadBitmap)
                .map(BitmapDrawable::new)
                .subscribeOn(schedulers.AppSchedulers.background())
                .observeOn(schedulers.MainThreadScheduler.get())
                .subscribe(coverImage::setImageDrawable, RxUtils.LOG_ERROR));
    }

    //Lifecycle

    @Override
    public void loadLabelAndRefresh() {

        // subscribeOn runs both the load and the string build on the background scheduler.
        // observeOn then moves completion to the main thread, so the refresh step after it touches
        // views only on that thread.
        disposables.add(loadLabelAsync()
                .andThen(buildLabelInfoAsync())
                .subscribeOn(schedulers.AppSchedulers.background())
                .observeOn(schedulers.MainThreadScheduler.get())
                .andThen(io.reactivex.Completable.fromRunnable(() -> refresh()))
                .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposing cancels pending loads and decodes, so refresh and setImageDrawable do not run
        // after the screen is destroyed.
        if (disposables != null && !disposables.isDisposed())
            disposables.dispose();

        collectionController.dispose();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Intent intent = getIntent();

        if (intent != null && intent.hasExtra("MONTAGE_AUTO_PLAY")) {

            boolean autoPlay = intent.getBooleanExtra("MONTAGE_AUTO_PLAY", false);

            if (autoPlay) {
                startMontage();
                // Removing the extra means a later onResume does not start the montage again. A
                // false value leaves the extra in place but has no effect.
                intent.removeExtra("MONTAGE_AUTO_PLAY");
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // INVISIBLE keeps the toolbar's space while the action-mode bar is shown over it.
        toolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        toolbar.setVisibility(View.VISIBLE);

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.actalbumsourcefilteredview;
    }
}
