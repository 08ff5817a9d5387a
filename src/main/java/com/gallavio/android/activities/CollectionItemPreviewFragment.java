/*
 * Shows one item of a collection, found through a collection ID and a position kept in the
 * fragment arguments, in a scale image view with an info panel. The image arrives through
 * onResourceChanged, which stores a version supplier and may apply a suggested version at once.
 * When the view is created, a ResourceFetchTask runs that supplier off the UI thread and hands its
 * result to applyLoadedResource; a null result falls back to a placeholder. Item metadata loads
 * separately through ResourceLoadTask, which caches the MediaItem in the resource field and binds
 * it into the info panel.
 */
package com.gallavio.android.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.collection.LabelCollection;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.util.Log;
import com.gallavio.util.Progress;
import com.gallavio.util.SerialExecutor;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import media.CollectionDownloader;
import media.CollectionRegistry;
import media.DetailsFactory;
import media.ItemDetails;
import media.MediaItem;

import app.screen.ScreenKey;
import app.screen.ScreenView;
import app.screen.VersionInfo;

import messages.MessageLookup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible to show a single item which belongs to a given
 * collection, if the collection is not selected the first element is shown.
 * (a specific position in the collection could be specified using the
 * {@link #withCollectionPosition(int)} method).
 * An item is identified by the couple (collection ID, position in the collection),
 * they both should be specified in order to show it.
 */
public class CollectionItemPreviewFragment extends BaseFragment {

    /**
     * Also returned by toString, so every log line built from this reads as this tag.
     */
    private final static String TAG = "CollectionItemPreviewFragment";
    /**
     * Argument keys written by withCollectionId and withCollectionPosition and read back by
     * getCollectionItem and getCollectionPosition.
     */
    private static String collectionIdKey = "EXTRA_PARAM_COLLECTION_ID";
    private static String collectionPositionKey = "EXTRA_PARAM_COLLECTION_POSITION";
    /**
     * Static, so one executor is shared by every instance of this fragment and its subclasses;
     * onViewCreated submits each ResourceFetchTask to it.
     */
    private static SerialExecutor loadExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    /**
     * Latest metadata load; startMetadataLoad cancels the previous one before replacing it, and
     * onDestroy cancels it.
     */
    protected ResourceLoadTask metadataTask;
    /**
     * Created in onViewCreated only when a resourceProvider is already set, and cancelled in
     * onDestroyView.
     */
    protected ResourceFetchTask loadTask;

    /**
     * Image currently applied: a ScreenKey, a String URI or a Bitmap, as loadImage handles them.
     * Null means nothing is applied yet, which is the only state where showPlaceholder acts.
     */
    private Object currentResource = null;
    /**
     * Lets applyLoadedResource clear the placeholder background just once, when the first real
     * image arrives.
     */
    private boolean placeholderShown = false;
    /**
     * Stays null until onResourceChanged runs; onViewCreated starts a fetch only when it is set.
     */
    private VersionInfo.VersionSupplier resourceProvider = null;
    private GallavioSubsamplingScaleImageView imageView;
    private ProgressBar progressBar;
    protected View infoPanel;

    /**
     * Returns a new empty Bundle when none is set, so the first with... call creates the arguments
     * and later calls add to the same bundle.
     */
    private Bundle getArgumentsSafe() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments : new Bundle();
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    /**
     * The cast throws ClassCastException unless isSharedCollection is true; bindResource calls
     * this only in that case.
     */
    private Label getCollectionLabel() {
        String labelGuid = ((LabelCollection)getCollectionItem()).getLabelGuid();
        return new Labels().getLabelByGuid(labelGuid);
    }

    private String getUserName() {
        return Controller.getInstance().getConfiguration().getUsername();
    }

    /**
     * Acts only on LabelCollection collections. A label with the shared origin gets the current
     * item removed and the screen closed; any other origin is just logged. Any exception, such as
     * a failed lookup, is logged and swallowed, so the screen stays open.
     */
    private void removeItemFromLabel() {

        try {
            if (!isSharedCollection()) {
                return;
            }

            String labelGuid = ((LabelCollection)getCollectionItem()).getLabelGuid();
            Labels labels = new Labels();

            Label label = labels.getLabelByGuid(labelGuid);
            AbstractSource plugin = labels.getPluginForLabel(getController().getConnector(), label);

            RemoveFromLabelHandler labelsHandler = new RemoveFromLabelHandler(plugin);

            if (label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
                List<String> mediaIds = new ArrayList<String>(1);
                // One-element list holding the source id of the shown item as a string; for
                // example, position 3 gives the id of the source at index 3.
                mediaIds.add(String.valueOf(getCollectionItem().getSource(getCollectionPosition()).getId()));

                labelsHandler.removeFromJoinedLabel(mediaIds, label, (ScreenView) getHostActivity());

                // Runs only after removeFromJoinedLabel returns; if that call throws, the catch
                // below logs it and the screen stays open.
                close();
            } else {
                Log.info(TAG, () -> unsupportedRemoveMessage());
            }

        } catch (Exception e) {
            Log.error(TAG, () -> removeFailedMessage(), e);
        }
    }

    private void close() {
        getController().getSyncManager().closeScreen(((ScreenView) getHostActivity()));
    }

    /**
     * Does nothing once a resource has been applied, or while the image view or activity is
     * missing, so a late null fetch result never covers a real image.
     */
    protected void showPlaceholder() {
        if (imageView != null && currentResource == null && getActivity() != null) {
            imageView.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_library128));
            placeholderShown = true;
            onPlaceholderShown(true);
        }
    }

    /**
     * Subclass hook, called with true when the placeholder is set and with false when
     * applyLoadedResource removes it.
     */
    protected void onPlaceholderShown(boolean show) {}

    /**
     * Clean all fragment resources, called from onDestroyView.
     */
    public void releaseResources() {}


    /**
     * onViewCreated passes this to setZoomable; FullscreenItemPreviewFragment overrides it to
     * return true.
     */
    public boolean isZoomable(){return false;}

    /**
     * onCreateView inflates this layout, and the code expects it to hold the stub_infopanel,
     * openitem_image and openitem_progress ids.
     */
    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }

    /**
     * Both setters merge into the current argument bundle and return this for chaining, e.g.
     * withCollectionId(7L).withCollectionPosition(2). A null collectionId throws
     * NullPointerException when it is unboxed.
     */
    public CollectionItemPreviewFragment withCollectionId(Long collectionId) {
        Bundle arguments = getArgumentsSafe();
        arguments.putLong(collectionIdKey, collectionId);
        setArguments(arguments);
        return this;
    }

    public CollectionItemPreviewFragment withCollectionPosition(int position) {
        Bundle arguments = getArgumentsSafe();
        arguments.putInt(collectionPositionKey, position);
        setArguments(arguments);
        return this;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Picks the image source by the runtime type of currentResource; null or any other type leaves
     * the view unchanged.
     */
    protected void loadImage() {
        if (currentResource instanceof ScreenKey) {
            // The key value is cast to int and used as an Android resource id.
            int resid = (int)((ScreenKey) currentResource).getValue();
            imageView.setImage(ImageSource.resource(resid));
        } else if (currentResource instanceof String) {
            String image = (String)currentResource;
            if (image != null) {
                imageView.setImage(ImageSource.uri(image));
            }
        } else if (currentResource instanceof Bitmap) {
            Bitmap image = (Bitmap) currentResource;
            if (image != null) {
                imageView.setImage(ImageSource.bitmap(image));
            }
        }
    }

    /**
     * ResourceLoadTask calls this on the UI thread, and only with a non-null item.
     */
    protected interface ResourceCallback {
        void onResourceLoaded(MediaItem item);
    }

    /**
     * Looks the collection up in the registry on every call. The arguments must already be set; a
     * missing id key reads as 0.
     */
    protected ItemCollection getCollectionItem() {
        return CollectionRegistry.lookup(getArguments().getLong(collectionIdKey));
    }

    /**
     * A missing position key reads as 0, which makes the first element the one shown.
     */
    protected int getCollectionPosition() {
        return getArguments().getInt(collectionPositionKey);
    }

    protected TextView getNameView(View view) {
        return (TextView)view.findViewById(R.id.openitem_lblname);
    }

    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Localized strings come from the source manager, e.g. the collection_metadata_load_error key.
     */
    protected MessageLookup getStrings() {
        return getController().getSourceManager();
    }

    /**
     * Inner class, so it works on this fragment's cached resource; getResource runs in
     * doInBackground and the callback binds the result.
     */
    protected class ResourceLoadTask extends AsyncTask<Void, Void, MediaItem> {
        private final ResourceCallback callback;
        private final ProgressBar progressBar;

        public ResourceLoadTask(ResourceCallback callback, ProgressBar progressBar) {
            this.callback = callback;
            this.progressBar = progressBar;
        }

        @Override
        protected MediaItem doInBackground(Void... voids) {
            return getResource();
        }

        @Override
        protected void onPostExecute(MediaItem item) {
            // error management
            if (progressBar != null) {
                // The bar is hidden on success and on failure alike.
                progressBar.setVisibility(View.INVISIBLE);
            }
            // A null item means no thumbnail was found; the user gets a localized toast and the
            // callback is skipped.
            if (item == null) {
                Controller.getInstance().getSyncManager().postToast(getStrings().getString("collection_metadata_load_error"));
                return;
            }

            // resource loaded
            if (callback != null) {
                callback.onResourceLoaded(item);
            }
        }

        @Override
        protected void onPreExecute() {
            // The connectivity check applies only when nothing is cached. When offline the task is
            // cancelled, so AsyncTask skips onPostExecute. When a resource is cached, no bar is
            // shown because getResource returns at once.
            if (!hasResource()) {
                if (!app.platform.ServiceLocator.getFeatureFlags().isConnected()) {
                    cancel(true);
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Static with a WeakReference, so a queued fetch does not keep a destroyed fragment reachable;
     * every callback checks the reference first.
     */
    protected static class ResourceFetchTask extends AsyncTask<Void, Void, Object> {

        private WeakReference<CollectionItemPreviewFragment> fragmentRef;
        private VersionInfo.VersionSupplier provider;

        protected ResourceFetchTask(CollectionItemPreviewFragment fragment, VersionInfo.VersionSupplier provider) {
            this.fragmentRef = new WeakReference<CollectionItemPreviewFragment>(fragment);
            this.provider = provider;
        }

        private void setBarVisibility(int visibility) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().getProgressBar().setVisibility(visibility);
            }
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs the supplier off the UI thread; the result may be any type loadImage handles,
            // or null.
            return provider.get();
        }

        @Override
        protected void onPostExecute(Object current) {
            super.onPostExecute(current);
            // If the fragment has been collected, the result is dropped and the bar is left alone.
            if (fragmentRef.get() != null) {
                setBarVisibility(View.GONE);
                fragmentRef.get().applyLoadedResource(current);

                // applyLoadedResource ignores null, so only a null result reaches here. Even then,
                // showPlaceholder does nothing if an earlier resource was already applied.
                if (current == null) {
                    fragmentRef.get().showPlaceholder();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the related resource from the collection
     */
    public final MediaItem getResource() {
        // Lazy cache: a non-null thumbnail is kept and reused, while a null one is not stored, so
        // the next call queries the collection again.
        if (resource == null) {
            resource = getCollectionItem().getThumbnail(getCollectionPosition());
        }

        return resource;
    }

    /**
     * Gates label removal, the visibility of the remove menu item and the shared-by detail row.
     */
    protected boolean isSharedCollection() {
        return getCollectionItem() instanceof LabelCollection;
    }

    public boolean isZoomed() {
        return (imageView != null && imageView.isZoomedIn());
    }

    /**
     * True once getResource has cached a thumbnail; ResourceLoadTask uses it to skip the
     * connectivity check and the progress bar.
     */
    public final boolean hasResource() {
        return (resource != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_collection_item, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(getLayoutId(), container, false);

        ViewStub stub = result.findViewById(R.id.stub_infopanel);
        // The stub is inflated at once, so infoPanel is non-null for bindResource; toggleInfoPanel
        // changes its visibility later.
        infoPanel = stub.inflate();

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unlike loadTask, which onDestroyView cancels, the metadata task is cancelled only when
        // the fragment itself is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        Log.trace(TAG, () -> destroyViewLog());

        super.onDestroyView();

        // The subclass hook runs before the fetch task is cancelled.
        releaseResources();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (imageView != null) {
            // Clears the tap listener so the image view no longer calls the activity once the view
            // is gone.
            imageView.setSingleTapListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemResId = item.getItemId();
        // Launch the dialog showing the information details
        if (itemResId == R.id.menuid_fragment_info) {
            // Loads the metadata, then binds it with the detail rows and toggles the panel.
            startMetadataLoad(true);
            result = true;
        } else if (itemResId == R.id.menuid_savetogallery) {
            // A one-element list, so only the item on screen is downloaded.
            Integer[] items = { getCollectionPosition() };
            CollectionDownloader downloader = new CollectionDownloader();
            downloader.downloadItems(Arrays.asList(items), getCollectionItem(), (ScreenView) getHostActivity());
        } else if (itemResId == R.id.menuid_removefromlabel) {
            removeItemFromLabel();
            result = true;
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // The item shows only for a shared collection whose item description equals the configured
        // user name. For example, with user name U, a description of U shows it and any other
        // description hides it.
        if (menu.findItem(R.id.menuid_removefromlabel) != null) {
            MenuItem removeFromLabelItem = menu.findItem(R.id.menuid_removefromlabel);

            boolean isSharedCollection = isSharedCollection();
            String ownerId = getCollectionItem().getDescription(getCollectionPosition());
            boolean isCIText = getUserName().equals(ownerId);

            removeFromLabelItem.setVisible(isSharedCollection && isCIText);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Log.trace(TAG, () -> saveStateLog());

        // Only Integer and String values are stored under RESOURCE; a Bitmap or ScreenKey is not
        // saved.
        if (currentResource instanceof Integer) {
            outState.putInt("RESOURCE", (int) currentResource);
        } else if (currentResource instanceof String) {
            outState.putString("RESOURCE", (String) currentResource);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.trace(TAG, () -> viewCreatedLog());

        // init UI elements
        imageView = (GallavioSubsamplingScaleImageView) view.findViewById(R.id.openitem_image);
        // The activity may not implement the listener; the ClassCastException is logged and no
        // listener is set. A detached fragment casts null, which also leaves none.
        GallavioSubsamplingScaleImageView.SingleTapListener listener = null;

        try {
            listener = (GallavioSubsamplingScaleImageView.SingleTapListener) getActivity();
        } catch (ClassCastException ex) {
            Log.debug(TAG, () -> castErrorMessage());
        }

        if (listener != null) {
            imageView.setSingleTapListener(listener);
        }

        // init item info
        if (savedInstanceState != null) {
            // Restores a saved URI string before loadImage draws it below; getString yields null
            // when no String was stored.
            currentResource = savedInstanceState.getString("RESOURCE");
        }

        // Must come after imageView is assigned above.
        imageView.setZoomable(isZoomable());

        progressBar = (ProgressBar) view.findViewById(R.id.openitem_progress);

        // A fetch runs only when onResourceChanged came before view creation; otherwise images
        // arrive directly through applyLoadedResource.
        if (resourceProvider != null) {
            loadTask = new ResourceFetchTask(this, resourceProvider);
            loadTask.executeOnExecutor(loadExecutor);
        }

        // Draws whatever currentResource holds now, restored or applied before the view existed;
        // the fetch result arrives later through onPostExecute.
        loadImage();
    }

    /**
     * This and the next two methods post to the UI thread, so callers may be on any thread.
     * requireActivity throws IllegalStateException when the fragment is detached.
     */
    public void onProgressUpdate(final Progress progress) {
        requireActivity().runOnUiThread(() -> updateProgress(progress));
    }

    protected void showIndeterminateProgress() {
        requireActivity().runOnUiThread(() -> setProgressIndeterminate());
    }

    protected void setLoadingVisible(final boolean visible) {
        requireActivity().runOnUiThread(() -> setProgressVisible(visible));
    }

    /**
     * Keeps the supplier for a later fetch, then applies the suggested version only when
     * matchesVersion rejects the current resource.
     */
    public void onResourceChanged(VersionInfo version) {

        Log.trace(TAG, () -> resourceLog(version));

        resourceProvider = version.getCertificate();

        if (!version.matchesVersion(currentResource)) {
            applyLoadedResource(version.getSuggestedVersion());
        } else {
            Log.verbose(TAG, () -> sameResourceMessage());
        }
    }

    protected void applyLoadedResource(Object suggestedVersion) {

        Log.trace(TAG, () -> resourceInternalLog(suggestedVersion));

        // A null suggestion keeps the current image and any placeholder.
        if (suggestedVersion == null) {
            return;
        }

        currentResource = suggestedVersion;

        // Before onViewCreated imageView is still null, so this page's own layout is searched for it.
        if (imageView == null && getView() != null) {
            // try to find the view
            imageView = getView().findViewById(R.id.openitem_image);
        }

        if (imageView != null) {
            // The placeholder background is cleared before drawing, so it does not stay behind the
            // new image.
            if (placeholderShown) {
                imageView.setBackground(null);
                placeholderShown = false;
                onPlaceholderShown(false);
            }
            loadImage();
        }
    }

    private void updateProgress(Progress progress) {
        if (progressBar != null) {
            // Example: 40 gives max 100, progress 40 and a determinate bar; 0 switches the bar to
            // indeterminate.
            int percent = progress.getPercent();

            progressBar.setMax(100);
            progressBar.setProgress(percent);
            progressBar.setIndeterminate(percent == 0);
        }
    }

    private void setProgressIndeterminate() {
        if (progressBar != null) {
            progressBar.setIndeterminate( true );
        }
    }

    private void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void startMetadataLoad(boolean showInfo) {
        // Cancelling first means only the newest request binds; the lambda captures showInfo for
        // that request.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }

        metadataTask = new ResourceLoadTask(item -> applyResource(showInfo, item), getProgressBar());
        // execute() uses AsyncTask's default executor, not the shared loadExecutor.
        metadataTask.execute();
    }

    /**
     * The title is always rewritten, with an empty string when it is null. Old detail rows are
     * always cleared, and new rows and the panel toggle happen only when openInfo is true.
     */
    protected void bindResource(MediaItem resource, boolean openInfo) {
        // create the preview data
        final ItemDetails details = DetailsFactory.create(resource, getStrings());
        String name = details.getTitle();

        // display the name
        getNameView(infoPanel).setText(name != null ? name : "");

        ViewGroup detailsArea = (ViewGroup) infoPanel.findViewById(R.id.openitem_layitemdetails);
        detailsArea.removeAllViews();

        if (openInfo) {
            List<ItemDetails.Detail> items = details.getDetails();
            if (items != null) {
                for (ItemDetails.Detail detail : items) {
                    detailsArea.addView(OpenItemDetailView.createDetailView(getActivity(), detail.key, detail.value));
                }
            }

            // The shared-by row is added only for label collections whose label text for the
            // item's user is non-empty. If the panel is already visible, the toggle below hides
            // it.
            if (isSharedCollection()) {
                String shared = LabelsItemInfoFactory.createDefault().getLabelText(getCollectionLabel().getId(), resource.getUserId());
                if (!StringUtils.isNullOrEmpty(shared)) {
                    detailsArea.addView(OpenItemDetailView.createDetailView(getActivity(), getStrings().getString("shared_by_info"), shared));
                }
            }

            //Show the info panel
            toggleInfoPanel(infoPanel);
        }
    }

    private void applyResource(boolean openInfo, MediaItem resource) {
        bindResource(resource, openInfo);
    }

    /**
     * Filled by getResource and tested by hasResource.
     */
    private MediaItem resource;

    private String destroyViewLog() {
        return "onDestroyView() " + this;
    }

    private String saveStateLog() {
        return "onSaveInstanceState() " + this;
    }

    private String viewCreatedLog() {
        return "onViewCreated() " + this;
    }

    private String resourceLog(VersionInfo version) {
        return "setResource " + version + "(was: " + currentResource +")";
    }

    private static String resourceInternalLog(Object suggestedVersion) {
        return "setResourceInternal: " + suggestedVersion;
    }

    private static String unsupportedRemoveMessage() {
        return "Cannot remove the item from the label: in this view we support only items belong to shared labels";
    }

    private static String removeFailedMessage() {
        return "Cannot remove the item from the label";
    }

    private static String castErrorMessage() {
        return "unable to cast activity to singletaplistener";
    }

    private static String sameResourceMessage() {
        return "It is the same resource or a neater version, no need to redraw";
    }

    /**
     * Returns true only when it made the panel visible. Showing it also makes it focusable and
     * focused so the key listener gets back presses, and a click on the panel toggles it again.
     */
    protected boolean toggleInfoPanel(View infoPanel) {
        boolean shown = false;
        if (infoPanel.getVisibility() == View.VISIBLE) {
            // hide panel
            infoPanel.setVisibility(View.GONE);
        } else {
            // show panel
            infoPanel.setVisibility(View.VISIBLE);
            shown = true;
            // register listeners
            infoPanel.setClickable(true);
            infoPanel.setFocusableInTouchMode(true);
            infoPanel.requestFocus();
            infoPanel.setOnKeyListener((v, keyCode, event) -> handleBackKey(v, keyCode, event));
            infoPanel.setOnClickListener(this::toggleInfoPanel);
        }
        return shown;
    }

    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // Back toggles the panel and consumes the event; other keys fall through with false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toggleInfoPanel(v);
            result = true;
        }

        return result;
    }
}
