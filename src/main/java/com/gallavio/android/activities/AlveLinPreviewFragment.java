/*
 * Shows a single full-screen picture preview, with a bottom menu and an options menu for sharing,
 * getting a link, importing, discarding and jumping to the picture's date. onViewCreated builds
 * the collaborators from AppFactory, wires the zoomable image view and the progress bar, and then
 * starts the load. The repository yields a file and then its bitmap; if either step fails, a
 * bitmap decoded from a bundled resource is shown instead. Once a bitmap arrives, stored data is
 * cleared and the progress bar hides. Menu choices go through onOptionsItemSelected, which also
 * sets the shareRequested flag that the share controller reads back through isShareRequested.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.view.menu.MenuBuilder;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.alvelin.AlveLin;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import app.analytics.AnalyticsHolder;
import app.screen.ScreenView;
import app.wiring.AppFactory;

import actions.ShareMenu;
import app.sync.CloudSync;
import app.sync.SyncStatusHandler;

import dratelix.AlveLinManager;

import io.reactivex.Single;
import io.reactivex.MaybeSource;

import alvelin.importer.AlveLinImportController;

import share.ShareMenuController;

import schedulers.MainThreadScheduler;

public class AlveLinPreviewFragment extends BaseFragment implements ShareMenuController.Listener {

    private static final String TAG = "AlveLinPreviewFragment";

    private GallavioSubsamplingScaleImageView previewImageView;
    private ProgressBar progressBar;
    private ShareMenu actionHandler;
    private CloudSync navigator;
    private AlveLinImportController settings;
    private SyncStatusHandler dateNavigator;
    protected Menu menu;
    private AlveLinManager repository;
    /**
     * Set to true only by the share menu item. Every other menu selection resets it, and so does a
     * prepared bottom menu whose first item is share.
     */
    private boolean shareRequested;

    public static AlveLinPreviewFragment newInstance() {
        return new AlveLinPreviewFragment();
    }

    /*
     * Returns bitmap preview of file
     */
    private Single<Bitmap> loadPreviewBitmap() {
        // The bitmap is requested only after getAlveLin succeeds. An error in either step
        // reaches the fallback in subscribePreview.
        return repository.getAlveLin()
                .flatMap(this::getPreviewSource)
                .toSingle();
    }

    /**
     * The file value is not used; it only makes the bitmap request wait for a successful
     * getAlveLin. If that Maybe completes empty, toSingle in loadPreviewBitmap fails with
     * NoSuchElementException, which the fallback also catches.
     */
    private MaybeSource<Bitmap> getPreviewSource(AlveLin newFile) throws Exception {
        return repository.getAlveLinBitmap();
    }

    /**
     * Runs on the main thread before showPreviewBitmap, and it also runs when the fallback bitmap
     * is the one emitted. Stored data is therefore cleared whichever bitmap ends up shown. The
     * bitmap argument is ignored.
     */
    private void onPreviewReady(Bitmap bitmap) throws Exception {
        // clearstored with empty action and error logging
        lifecycleDisposable().add(repository.clearStored()
                .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR));
    }

    /**
     * Ends the indeterminate spinner that onViewCreated started, then hands the bitmap to the
     * scale view.
     */
    private void showPreviewBitmap(Bitmap bitmap) throws Exception {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
        previewImageView.setImage(ImageSource.bitmap(bitmap));
    }

    /**
     * Load errors are already replaced by the fallback, so this runs only for failures after that
     * point, such as an exception thrown in onPreviewReady. In that case the image view is left
     * empty.
     */
    private void onPreviewError(Throwable throwable) throws Exception {
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);

        Log.error(TAG, AlveLinPreviewFragment::getErrorMessage);
    }

    /**
     * The fallback bitmap is decoded as soon as this chain is built, not when an error occurs,
     * because Single.just takes a finished value. observeOn sits before doOnSuccess, so
     * onPreviewReady and showPreviewBitmap both touch views on the main thread. The subscription
     * is tied to the lifecycle disposable.
     */
    private void subscribePreview() {
        lifecycleDisposable().add(loadPreviewBitmap()
                .onErrorResumeNext(Single.just(
                        BitmapFactory.decodeResource(getResources(), 2131231627)))
                .observeOn(MainThreadScheduler.get())
                .doOnSuccess(this::onPreviewReady)
                .subscribe(this::showPreviewBitmap, this::onPreviewError));
    }

    /**
     * Looks at the root menu because the MenuBuilder passed in may be a submenu. When the root's
     * first item is the share item, a pending share request is dropped. Menus of any other type
     * are ignored.
     */
    @Override
    public void onBottomMenuPrepared(Menu menu) {
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder)menu;
            Menu realMenu = menuBuilder.getRootMenu();
            if (realMenu.size() > 0) {
                int id = realMenu.getItem(0).getItemId();
                if (R.id.menuid_pic_of_the_day_share == id) {
                    shareRequested = false;
                }
            }
        }
    }

    /**
     * Keeps the menu so that closeMenu and triggerShare can reach it; both do nothing until this
     * has run.
     */
    public void inflateBottomMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bottom_pic_of_the_day_preview, menu);
        this.menu = menu;
    }

    @Override
    public void closeMenu() {
        if(menu != null) {
            menu.close();
        }
    }

    @Override
    public boolean isShareRequested() {
        return shareRequested;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_pic_of_the_day_preview, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, AlveLinPreviewFragment.this::getDestroyViewLogMessage);
        super.onDestroyView();

        // The single-tap listener is the host activity, so clearing it drops the image view's
        // reference to the activity when the view goes away.
        if (previewImageView != null) {
            previewImageView.setSingleTapListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared first so that only the share case leaves the flag set when this returns. This
        // method is also handed to ShareMenu in onViewCreated.
        shareRequested = false;
        switch (item.getItemId()) {
            case R.id.menuid_get_link:
                actionHandler.getLink();
                return true;

            case R.id.menuid_pic_of_the_day_discard:
                AnalyticsHolder.monitor.trackEvent(Event.PIC_OF_THE_DAY_DISCARD, null);
                // finishActivity is passed as the callback to discard, so the screen closes only
                // when discard calls back.
                navigator.discard(this::finishActivity);
                return true;

            case R.id.menuid_pic_of_the_day_go_to_date:
                // The first callback receives the picture's item id, the second a result object. Both end up
                // finishing the host activity with RESULT_OK.
                dateNavigator.requestDate(this::openDateInMainScreen, this::finishWithResult);
                return true;

            case R.id.menuid_pic_of_the_day_import:
                AnalyticsHolder.monitor.trackEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY, null);
                settings.startImport();
                return true;

            case R.id.menuid_pic_of_the_day_share:
                actionHandler.share(item);
                shareRequested = true;
                return true;

            case R.id.menuid_post_to_blog:
                actionHandler.postToBlog();
                return true;

            case R.id.menuid_post_to_family:
                actionHandler.postToFamily();
                return true;

            case R.id.menuid_share_via:
                AnalyticsHolder.monitor.trackEvent(Event.PIC_OF_THE_DAY_SHARE, null);
                actionHandler.shareVia();
                return true;

            default:
                return false;
        }
    }

    /**
     * The result object is ignored, and the host activity always finishes with RESULT_OK. The cast
     * assumes the host is an Activity.
     */
    private void finishWithResult(Object result) {
        Activity activity = (Activity)getHostActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * The value is passed to the main screen as its item id and the main screen is started. This
     * screen then finishes with RESULT_OK, so the caller sees success on both go-to-date paths.
     */
    private void openDateInMainScreen(Long date) {
        Intent intent = AndroidMainScreen.screenBuilder()
                .withItemId(date)
                .createIntent((Activity)getHostActivity());
        AppFactory.createDefaultSettings().startActivity((Activity)getHostActivity(), intent);
        finishWithResult(null);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(TAG, AlveLinPreviewFragment.this::getViewCreatedLogMessage);

        // Collaborators are created before subscribePreview, which reads repository, and before
        // any menu choice can use them.
        repository = AppFactory.createUploadHandler();

        Controller controller = Controller.getInstance();
        ScreenView screen = (ScreenView)getHostActivity();
        navigator = AppFactory.createCloudSync(screen);
        settings = AppFactory.createPicImportGateway(getContext());
        // The same import controller is shared with ShareMenu and is also used directly by the
        // import menu item.
        actionHandler = new ShareMenu(screen, this::onOptionsItemSelected, settings, controller);
        dateNavigator = AppFactory.createSyncStatusHandler((Activity)screen);

        previewImageView = (GallavioSubsamplingScaleImageView)view.findViewById(R.id.openitem_image);
        GallavioSubsamplingScaleImageView.SingleTapListener singleTapListener = null;

        // If the host does not implement the tap interface, the cast failure is only logged; the
        // image still loads, just without tap handling.
        try {
            singleTapListener = (GallavioSubsamplingScaleImageView.SingleTapListener)getActivity();
        } catch (ClassCastException ex) {
            Log.error(TAG, AlveLinPreviewFragment::getCastErrorMessage);
        }

        if (singleTapListener != null) {
            previewImageView.setSingleTapListener(singleTapListener);
        }
        previewImageView.setZoomable(isZoomable());

        progressBar = (ProgressBar)view.findViewById(R.id.openitem_progress);
        // The spinner stays visible until showPreviewBitmap or onPreviewError hides it.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // Must come last, because showPreviewBitmap and onPreviewError use progressBar and
        // previewImageView, which are set above.
        subscribePreview();
    }

    private String getViewCreatedLogMessage() {
        return "onViewCreated() " + this;
    }

    /**
     * Programmatically triggers Share menu action
     */
    @Override
    public void triggerShare() {
        // performIdentifierAction runs the share item as if it had been tapped. Before
        // inflateBottomMenu has stored a menu, nothing happens.
        if (menu != null) {
            menu.performIdentifierAction(R.id.menuid_pic_of_the_day_share, 0);
        }
    }

    private String getDestroyViewLogMessage() {
        return "onDestroyView() " + this;
    }

    private static String getErrorMessage() {
        return "Error loading the pic of the day preview";
    }

    private static String getCastErrorMessage() {
        return "unable to cast activity to singletaplistener";
    }

    /**
     * Non-private hooks, so a subclass can turn off zoom or swap the layout. onViewCreated still
     * expects the openitem_image and openitem_progress views in whatever layout is used.
     */
    public boolean isZoomable() {
        return true;
    }

    protected int getLayoutResId() {
        return R.layout.view_page_open_item;
    }

}
