/*
 * Base screen for choosing which media of a source to upload. On first creation it runs the
 * source's filter scan in the background, with new items excluded and excluded-metadata integrity
 * checking turned on. While the scan runs, the scanning flag makes the empty view show a progress
 * layout and keeps multi-select hidden; when it completes, the presenter is told folders are not
 * visible and multi-select is shown. A global-layout listener on the recycler view logs layout
 * passes and removes itself once the adapter holds at least one item. The options menu is pruned
 * of entries this screen does not use.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import scanning.SourceScanner;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ui.ProfileScreen;

import io.reactivex.schedulers.Schedulers;

import schedulers.MainThreadScheduler;

public abstract class SelectiveUploadSourceFragment extends ControllerActivity implements ProfileScreen {

    /**
     * Holds the scan subscription, which is disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Drives fillEmptyView and the folder visibility passed to the presenter.
     */
    private boolean scanning = false;

    public SelectiveUploadSourceFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * Runs at subscribe time on the calling thread, because doOnSubscribe sits below subscribeOn.
     * The flag is therefore already true when onCreate returns, before the view and the menu are
     * built.
     */
    private void markLoading(Disposable disposable) throws Exception {
        scanning = true;
    }

    /**
     * doFinally sits above observeOn, so this runs on whichever thread ends the scan, or on
     * disposal, before onScanCompleted reaches the main thread.
     */
    private void markScanFinished() throws Exception {
        scanning = false;
    }

    /**
     * Not called when the scan fails. In that case the flag is still cleared, but multi-select
     * stays as the last menu build left it.
     */
    private void onScanCompleted() throws Exception {
        if(getPresenter() != null) {
            getPresenter().onFolderVisibilityChanged(false);
            setMultiSelectVisible(true);
        }
    }

    private void onGlobalLayout2() {
        Log.info("AndroidSourceSelectiveUploadView", SelectiveUploadSourceFragment::getGlobalLayoutLogMessage);
        onGridChanged();
    }

    /**
     * Runs on every layout pass until the adapter has an item. After that the listener is removed
     * and later changes are not logged.
     */
    private void onGridChanged() {
        Log.trace("AndroidSourceSelectiveUploadView", SelectiveUploadSourceFragment::getChangedLogMessage);
        if ((recyclerView != null) && (recyclerView.getAdapter().getItemCount() > 0)) {
            Log.info("AndroidSourceSelectiveUploadView", SelectiveUploadSourceFragment::getFirstThumbnailLogMessage);
            removeLayoutListener();
        }
    }

    private void removeLayoutListener() {
        Log.trace("AndroidSourceSelectiveUploadView", SelectiveUploadSourceFragment::getRemoveListenerLogMessage);
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this.globalLayoutListener);
    }

    /**
     * The listener is kept in a field because removal needs the same instance.
     */
    private void addLayoutListener() {
        globalLayoutListener = this::onGlobalLayout2;
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Creates the controller on first use, so callers can reach it before anything else has built
     * it. The cast expects createController to return this screen's controller type.
     */
    @Override
    public AndroidChronologicalSelectiveUploadController getPresenter() {
        if(gridController == null) {
            gridController = createController();
        }
        return (AndroidChronologicalSelectiveUploadController)gridController;
    }

    @Override
    protected void fillEmptyView(ViewGroup container) {
        // While scanning, the container gets the progress layout tagged with helper instead
        // of the placeholder.
        if (scanning) {
            View.inflate(getHostActivity(), R.layout.vwprogress, container);
            container.setTag(helper);
        } else {
            super.fillEmptyView(container);

            // Customize message used in the base implementation
            TextView textView;
            textView = (TextView)container.findViewById(R.id.sourceviewplaceholder_lblTitle);
            if (textView != null) {
                textView.setText(messageLookup.getMessage("source_placeholder_selective_upload_title"));
            }
            textView = (TextView)container.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            if (textView != null) {
                textView.setText(messageLookup.getMessage("source_placeholder_selective_upload_text"));
            }
            ImageView imageView = (ImageView)container.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
            if (imageView != null) {
                imageView.setImageResource(2131232518);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast when no source is attached, before any scan is set up.
        if (getSource() == null) {
            throw new IllegalStateException("refreshablePlugin is null");
        }

        // A restored instance skips the scan, so scanning keeps its false default and the normal
        // placeholder and multi-select apply.
        boolean configChange = (savedInstanceState != null);
        if (!configChange) {
            SourceScanner scanner = getSource().getFilter();
            MediaScannerOptions options = new MediaScannerOptions();
            options.excludeAllNewItems = true;
            options.checkExcludedMetadataIntegrity = true;

            disposables.add(scanner.scan(options)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(this::markLoading)
                    .doFinally(this::markScanFinished)
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(this::onScanCompleted, RxUtils.LOG_ERROR));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This screen's items are inflated first, the base menu is added next, and unused entries
        // are then removed from the combined menu.
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Cleans the menu from unused items
        MenuItem mi;
        mi = menu.findItem(R.id.menuid_enter_multiselect);
        if (mi != null) {
            menu.removeItem(mi.getItemId());
        }
        MenuItem mi1 = menu.findItem(R.id.menuid_multiselect_selectall);
        MenuItem mi2 = menu.findItem(R.id.menuid_multiselect_selectnone);
        // Reads the gridController field directly, so this check does not create the controller.
        // Select all is visible only when something is selected, and select none stays hidden.
        if (mi1 != null && mi2 != null && gridController != null) {
            boolean hasSelection = getPresenter().getSelectedCount() > 0;
            mi1.setVisible(hasSelection);
            mi2.setVisible(false);
        }
        mi = menu.findItem(R.id.media_route_menu_item_chromecast);
        if (mi != null) {
            menu.removeItem(mi.getItemId());
        }

        // Multi-select stays disabled while a scan is running; onScanCompleted enables it.
        if(getPresenter() != null) {
            getPresenter().onFolderVisibilityChanged(scanning);
            setMultiSelectVisible(!scanning);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Registered after the base view is built, because the listener is attached to
        // recyclerView's tree observer.
        addLayoutListener();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing an unfinished scan also triggers doFinally, which clears the flag.
        RxUtils.disposeAndNull(disposables);
    }

    @Override
    protected FullSourceViewController createController() {
        // Returns the controller type that the cast in getPresenter expects.
        return new AndroidChronologicalSelectiveUploadController(this, controller);
    }

    private static String getChangedLogMessage() {
        return "Something changed in the GridView.";
    }

    private static String getFirstThumbnailLogMessage() {
        return "First view has appeared. Calling onFirstThumbnailShown().";
    }

    private static String getRemoveListenerLogMessage() {
        return "removing gridviewlayoutlistener";
    }

    private static String getGlobalLayoutLogMessage() {
        return "gridview onGlobalLayout";
    }

}
