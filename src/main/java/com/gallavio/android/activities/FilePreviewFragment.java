/*
 * Shows a preview page for one file in a collection and lets the user open it in another app. When
 * the view is created, a LoadFileNameTask fetches the item name off the UI thread. A non-empty
 * name reveals the name card and starts thumbnail and metadata loading; otherwise the card is
 * hidden. Pressing open either launches the already cached file through an ACTION_VIEW intent, or
 * starts a CollectionDownloader and sets waitingForDownload. The DownloadMonitor callbacks that
 * follow drive the loading panel and, on completion, launch the file. The download listener and
 * the name task are set up in onViewCreated and released in onDestroyView.
 */
package com.gallavio.android.activities;

import androidx.core.content.res.ResourcesCompat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.platform.ServiceLocator;
import app.platform.UrlParser;
import app.screen.ScreenView;
import app.screen.VersionInfo;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.Progress;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.CollectionDownloader;
import media.ItemId;
import media.MediaItem;

import java.io.File;
import java.util.Collections;

public class FilePreviewFragment extends CollectionItemPreviewFragment
        implements DownloadMonitor.DownloadListener {

    /**
     * The name task currently running, if any; startLoadingName replaces it and onDestroyView
     * cancels it.
     */
    private LoadFileNameTask loadTask3;
    /**
     * Becomes true only after onNameLoaded receives a non-empty name; it decides whether the info
     * menu item is visible and which branch toggleInfoPanel takes.
     */
    private boolean infoPanelVisible = false;
    /**
     * Set when the user presses open with nothing cached, and cleared by onCompleted; volatile so
     * a write made on one thread is seen on another.
     */
    private volatile boolean waitingForDownload = false;
    /**
     * The file from the last awaited download; once it is set, later open presses skip the
     * download.
     */
    private File cachedFile;

    @Override
    public boolean isZoomable() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_collection_file;
    }

    @Override
    protected void bindResource(MediaItem item, boolean isCached) {
        super.bindResource(item, isCached);
        updateIcon(item);
    }

    @Override
    protected boolean toggleInfoPanel(View infoPanel) {
        // With a loaded name, the super call toggles the panel and the name card follows its
        // result: true hides the card, false shows it.
        if (infoPanelVisible) {
            boolean wasVisible = super.toggleInfoPanel(infoPanel);
            if (wasVisible) {
                // hide the name view
                getInfoCardView().setVisibility(View.GONE);
            } else {
                // show the name view
                getInfoCardView().setVisibility(View.VISIBLE);
            }
            return wasVisible;
        } else {
            // Without a name the panel is only ever forced visible and clickable, and true is
            // always returned.
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
            return true;
        }
    }

    @Override
    public void onStopped() {
        // A stopped download keeps the loading panel up with an indeterminate bar, just as
        // onStarted does.
        setLoadingVisible(true);
        showIndeterminateProgress();
    }

    @Override
    public void onCompleted(File cachedFile) {
        setLoadingVisible(false);
        // Completions the user did not wait for only hide the loading panel. A null file leaves
        // cachedFile unset, so the next open press downloads again; waitingForDownload is cleared
        // in both cases.
        if (waitingForDownload) {
            if (cachedFile != null) {
                openWithExternalApp(cachedFile);
                this.cachedFile = cachedFile;
            }
            waitingForDownload = false;
        }
    }

    @Override
    protected ProgressBar getProgressBar() {
        // Both view lookups go through getView(), so they only work while the view exists; the
        // infoPanel argument is ignored.
        return ((ProgressBar)getView().findViewById(R.id.openitem_iteminfo_progress));
    }

    @Override
    protected TextView getNameView(View infoPanel) {
        return ((TextView) getView().findViewById(R.id.openitem_lblname));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // remove listener from download status
        DownloadMonitor.getInstance().setListener(getDownloadStatus(), null);

        // make sure the task is stopped
        if (loadTask3 != null) {
            // A cancelled AsyncTask does not run onPostExecute, so onNameLoaded cannot reach the
            // destroyed view.
            loadTask3.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View infoView = super.onCreateView(inflater, container, savedInstanceState);

        return infoView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        // The info menu item is visible only once a non-empty name has been loaded.
        MenuItem menuItem = menu.findItem(R.id.menuid_fragment_info);

        if (menuItem != null) {
            menuItem.setVisible(infoPanelVisible);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // start loading the file name
        startLoadingName();

        View btnOpen = view.findViewById(R.id.fileprev_btnopen);
        btnOpen.setOnClickListener(view1 -> onOpenButtonClick(view1));

        // get the current status of the download, in case a download has already started
        // and get notified of status updates
        DownloadMonitor monitor = DownloadMonitor.getInstance();
        // if a download was already started for the item
        if (monitor.isInProgress(getDownloadStatus()) || monitor.isStopped(getDownloadStatus())) {
            // show the loading panel
            setLoadingVisible(true);
            showIndeterminateProgress();
        }
        // The listener is registered after the status check, so a download that began before this
        // view existed is shown from the monitor's current state, and later updates arrive through
        // the DownloadListener callbacks.
        monitor.setListener(getDownloadStatus(), this);
    }

    private View getInfoCardView() {
        return getView().findViewById(R.id.filepreview_cardview);
    }

    private ItemId getDownloadStatus() {
        // The key under which DownloadMonitor tracks this item: the collection's source for the
        // current position.
        return getCollectionItem().getSource(getCollectionPosition());
    }

    private static Object toFileSource(String path){
        return BitmapUtils.Factory.fromPath(path);
    }

    private void onOpenButtonClick(View view) {
        openFile();
    }

    private void openFile() {
        // If there is a file, then it was cached during a previous call and it can be immediately opened
        if (cachedFile != null) {
            openWithExternalApp(cachedFile);
        } else {
            waitingForDownload = true;
            // start platform downloader to download the item
            CollectionDownloader downloader = new CollectionDownloader();
            // The downloader receives a one-element list holding this position, and the host
            // activity cast to ScreenView, which it must implement.
            downloader.downloadItems(Collections.singletonList(getCollectionPosition()), getCollectionItem(), (ScreenView)getActivity());
        }

    }

    private void startLoadingName() {

        // Cancelling the earlier task keeps its stale result from reaching onNameLoaded after a
        // newer one.
        if (loadTask3 != null) {
            loadTask3.cancel(true);
        }

        loadTask3 = new LoadFileNameTask(name -> onNameLoaded(name), getProgressBar());
        loadTask3.execute();
    }

    private void onNameLoaded(String name) {

        // Only a name that passes StringUtils.isNotEmpty shows the card and loads a thumbnail;
        // every other result hides the card.
        if (StringUtils.isNotEmpty(name)) {
            infoPanelVisible = true;
            getInfoCardView().setVisibility(View.VISIBLE);

            // name found, so we can download the thumbnail

            loadThumbnailFor(name);

            startMetadataLoad(false);
        } else {
            infoPanelVisible = false;
            getInfoCardView().setVisibility(View.GONE);

            // name not found, hide the name card
            startMetadataLoad(true);
        }

    }

    private void loadThumbnailFor(String name) {
        // The supplier builds the source lazily from the name. The same supplier object goes both
        // to the VersionInfo applied to the view and to the ResourceFetchTask, so both resolve the
        // same file.
        VersionInfo.VersionSupplier versionTextSupplier = () ->
                    toFileSource(name);

        VersionInfo versionText = new VersionInfo((String) null)
                    .setCertificateSupplier(versionTextSupplier);

            // apply it to the view
        onResourceChanged(versionText);

        // now create the download task
        loadTask = new ResourceFetchTask(this, versionTextSupplier);
        // The task is stored in the inherited loadTask field before it runs, and loadImage is
        // called after it has started.
        loadTask.execute();

        // and start loading the image
        loadImage();
    }

    protected interface NameResultCallback {

        void onResult(String name);
    }

    /**
     * Fetches the item name off the UI thread and shows the given progress bar while it runs; both
     * the bar and the callback may be null.
     */
    private class LoadFileNameTask extends AsyncTask<Void, Void, String> {

        private final NameResultCallback callback;
        private final ProgressBar progressBar;

        public LoadFileNameTask(NameResultCallback callback, ProgressBar progressBar) {
            this.callback = callback;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {

            // With no connection the task cancels itself, so onPostExecute never runs, the
            // callback never fires and the progress bar is never shown.
            if (!LabelActionsHandler.hasConnection()) {
                // cancel at once
                cancel(true);
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // get the item name
            return getCollectionItem().getName(getCollectionPosition());
        }

        @Override
        protected void onPostExecute(String name) {

            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (callback != null) {
                callback.onResult(name);
            }
        }
    }

    private void updateIcon(MediaItem resource) {
        // The extension of the bound item's name selects an icon resource from the customization
        // (its value cast to Integer), and the icon is drawn left of the name view.
        String filename = StringUtils.getFileExtension(resource.getName());

        int resource2 = (Integer) Controller.getInstance().getCustomization()
                .getIconForExtension(filename).getValue();
        Drawable drawable = ResourcesCompat
                .getDrawable(getResources(), resource2, null);

        TextView nameText = getNameView(infoPanel);
        nameText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void onStarted() {
        setLoadingVisible(true);
        showIndeterminateProgress();
    }

    @Override
    public void onProgress(Progress progress) {
        // Progress from the monitor is passed unchanged to the inherited progress display.
        onProgressUpdate(progress);
    }

    private void openWithExternalApp(File cachedFile) {
        // extract the file name from the cached file URL
        // and scan it searching for .extension at the end of the file
        UrlParser urlParser = ServiceLocator.getUrlParser();
        // The extension is taken from the cached file's path and mapped to a MIME type; when no
        // type is found, the intent carries only the file URI.
        String extension = urlParser.getHostPathExtension(cachedFile.getPath());
        String mimeType = urlParser.getMimeType(extension);

        Uri uri = Uri.fromFile(cachedFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(StringUtils.isNotEmpty(mimeType)){
            intent.setDataAndType(uri,mimeType);
        }else{
            intent.setData(uri);
        }
        intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // A detached fragment has no context, so nothing is launched. Any Throwable from
            // startActivity, such as no app accepting the type, shows the error toast instead.
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (Throwable throwable) {
            // there are no applications that can handle this file
            showOpenError();
        }
    }

    private void showOpenError() {
        ToastHelper.showLocalizedToast("collection_file_open_error");
    }

}
