/*
 * Shows one stored item on a pager page: an image view filled by a background load task, an
 * options menu and a bottom menu of item actions, a network progress bar driven by controller
 * events, and an info panel inflated on demand. The host passes a version to onResourceRequested;
 * ImageLoadTask runs its supplier once the view exists, and the result reaches the image view
 * through applyResource and applyImage. The item, its plugin, its label and the previewer options
 * are all read from the fragment arguments, so arguments must be set before any of these lookups
 * runs. Menu visibility is worked out again on each prepare pass from the current record, server
 * features and previewer options, and menu actions, including share submenu entries added at
 * runtime, are dispatched in onOptionsItemSelected. A favorite toggle changes the controller at
 * once and is written to storage after a delay, or at onStop.
 */
package com.gallavio.android.activities;

import androidx.appcompat.view.menu.MenuBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import analytics.monitor.AnalyticsExtras;

import app.blog2.BlogContext;

import cast.ui.CastMenuHelper;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.FavoriteUtil;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ShareMenuBuilder;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.BlogPostShareHandler;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DeleteController;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.NetworkOperationObserver;
import com.gallavio.client.controller.PreviewerOption;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SourceHolderController;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsItemInfoFactory;
import com.gallavio.client.source.TableChangeListener;
import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.OpenItemInfoBarResolver;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.model.AddToFolderHandler;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.folders.ui.model.LegacyAddToFolderHandler;
import com.gallavio.folders.ui.model.RemoveFromFolderHandler;
import com.gallavio.media.model.MetadataType;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.SerialExecutor;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.Disposable;

import it.sephiroth.android.library.tooltip.Tooltip;


import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataExtractor;

import messages.MessageLookup;

import pager.ItemPager;

import app.platform.ServiceLocator;

import app.sync.refresh.RefreshablePlugin;

import schedulers.MainThreadScheduler;

import app.screen.ScreenKey;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.screen.VersionInfo;

import app.analytics.AnalyticsHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import ui.SelectionListener;

import app.wiring.AppFactory;

/**
 * The overridden onSelect, onDeselect, onClose, wasShareClicked, resetShareFlag and triggerShare
 * answer callbacks from its supertypes. Subclasses can change behaviour through hooks such as
 * getLayoutId, supportsFullscreen, onPlaceholder, releaseResources and the post label getters.
 */
public class SourceHolderFragment extends BaseFragment implements SelectionListener, ItemPager.PageCallbacks {

    /*
    * Background executor used by the image load task
    */
    private static SerialExecutor sExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    // Whether an image load task is running
    private static boolean sLoading;

    private GallavioSubsamplingScaleImageView imageView;
    /**
     * Read from the "setZoomable" key of the arguments or saved state, and applied to the image
     * view in onViewCreated.
     */
    private boolean zoomable; // Needed to save the state
    /**
     * Stays -1 when the key is missing. In this class it is only logged and written to saved
     * state.
     */
    private int resourceNumber = -1; // Needed to save the state

    // Used to check whether the UI is visible or not
    private boolean uiVisible;

    /**
     * Null until the info action first inflates the stub. A ViewStub can be inflated only once, so
     * the inflated panel is kept here and reused.
     */
    protected View infoPanel;
    /**
     * The current image source: a ScreenKey holding an Integer drawable id, or a String uri. It
     * stays null until something is applied, and showPlaceholder relies on that.
     */
    private Object resource = null;
    /**
     * The last menu found to hold a favorites entry. updateFavoriteIcon, triggerShare and onClose
     * all act on this menu.
     */
    protected Menu menu;
    /**
     * False when menu is the options menu and true when it is the bottom menu. It is passed to the
     * FavoriteUtil lookups so they search the right menu.
     */
    protected boolean hasFavoriteItem;
    /**
     * Lives from onAttach to onDetach, and only when supportsFullscreen is true.
     */
    private Disposable eventSubscription;
    /**
     * Lives from onCreate to onDestroy, and only when the server reports the BLOGPOST feature.
     */
    private Disposable blogSubscription;
    /**
     * The supplier kept by onResourceRequested. onViewCreated runs it in the background through
     * ImageLoadTask.
     */
    private VersionInfo.VersionSupplier resourceRequest = null;
    /**
     * Filled on first use by getRefreshablePlugin. addItemExtra and trackInfoPage read the field
     * directly, so the getter must have run before them.
     */
    private RefreshablePlugin refreshablePlugin;
    /**
     * The item id kept between opening a folder picker and its result callback, because that
     * callback receives only the folder id. restoreState sets it to 0 when the key is missing, not
     * to null.
     */
    private Long selectedId;
    private ProgressBar progressBar;
    private boolean shareClicked;
    private AddToLabelHandler albumTask;
    protected SourceHolderController itemController;
    protected JITTipsController jitTips;

    //flag to determine is blog post feature is available or not
    private boolean blogPostEnabled = false;
    /**
     * Both launchers use FolderPickerContract. Their callbacks receive the chosen folder id, or
     * null.
     */
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> addToFolderLauncher;
    private final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> moveToFolderLauncher;

    /**
     * registerForActivityResult must be called before the fragment is created, so both launchers
     * are registered here. new Handler() binds to the looper of the constructing thread, and that
     * handler later runs the delayed favorite write.
     */
    public SourceHolderFragment() {
        super();
        addToFolderLauncher = registerForActivityResult(
                new FolderPickerContract(),
                this::onAddToFolderSelected
        );
        moveToFolderLauncher = registerForActivityResult(
                new FolderPickerContract(),
                this::onMoveFolderSelected
        );
        // Arguments are normally not set yet at this point. setArguments repeats the same reads
        // through restoreState once they are.
        Bundle args = getArguments();
        handler = new Handler();
        if (args != null) {
            zoomable = args.getBoolean("setZoomable");
            resourceNumber = args.getInt("setResourceNumber", -1);
        }
        Log.info(TAG, SourceHolderFragment.this::describeCreation);
        jitTips = new JITTipsController();
    }

    private String describeCreation() {
        return "New " + (Object) this + " with resourceNumber=" + resourceNumber;
    }

    /**
     * Inflated by onCreateView. An overriding layout must still contain openitem_image and
     * openitem_progress, and openitem_network_progress when fullscreen is supported, because
     * onViewCreated looks these views up.
     */
    protected int getLayoutId() {
        return R.layout.view_page_open_item;
    }
    private static final String TAG = "SourceHolderFragment";
    /**
     * Bound only by setupProgressBar, so it is null when supportsFullscreen is false.
     */
    private ProgressBar networkProgress;
    private boolean networkBusy = false;
    /**
     * True from a favorite toggle until the delayed write has run. While it is true,
     * refreshFavoriteState trusts the controller instead of the stored record.
     */
    private boolean hidePending;
    private Runnable hideRunnable;
    private Handler handler;

    /**
     * Does nothing before the view binds progressBar. Hiding uses INVISIBLE rather than GONE, so
     * the bar keeps its place in the layout.
     */
    protected void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets the resource version to be displayed.
     *
     * @param version
     */
    public void onResourceRequested(VersionInfo version) {
        Log.debug(TAG, () -> describeSetResource(version));
        // The certificate is stored even when nothing is redrawn, so a view created later still
        // starts ImageLoadTask for it. When the view already exists, no load is started from here.
        resourceRequest = version.getCertificate();
        // Only when the version does not match the current resource is the suggested version
        // applied right away; a match only logs.
        if (!version.matchesVersion(resource)) { // It is a neater version
            applyResource(version.getSuggestedVersion());
        } else {
            Log.info(TAG, SourceHolderFragment::describeRedrawSkip);
        }
    }

    private static String describeRedrawSkip() {
        return "It is the same resource or a neater version, " +
                "no need to redraw";
    }

    private String describeSetResource(VersionInfo version) {
        return "setResource " + version + "(was: " + resource + ")";
    }

    /**
     * A null resource is ignored and the previous one stays; ImageLoadTask then calls
     * showPlaceholder. If no view exists yet, the resource is only stored, and onViewCreated
     * applies it later through applyImage.
     */
    protected void applyResource(Object resource) {
        Log.debug(TAG, () -> describeResourceInternal(resource));
        if (resource != null) {
            this.resource = resource;
            // Binds the image view on demand when a resource arrives after the view was created
            // but before imageView was set.
            if ( imageView == null && getView() != null ) {
                imageView = (GallavioSubsamplingScaleImageView) getView().findViewById(R.id.openitem_image);
            }
            if ( imageView != null ) { // we may try to load the image before the views.
                // Clears any placeholder drawable that showPlaceholder left as the background.
                imageView.setBackground(null);
                applyImage();
            }
        }
    }

    private static String describeResourceInternal(Object res) {
        return "setResourceInternal: " + res;
    }

    /**
     * Callers make sure imageView is non-null. A ScreenKey value is cast to Integer and loaded as
     * a drawable resource, and a String is loaded as a uri; any other type, including an Integer,
     * leaves the image unchanged.
     */
    private void applyImage() {
        if (this.resource instanceof ScreenKey) {
            int resource = (Integer) ((ScreenKey) this.resource).getValue();
            imageView.setImage(ImageSource.resource(resource));
        } else if ((this.resource instanceof String) && ((String) this.resource != null) ) {
            imageView.setImage(ImageSource.uri((String) this.resource));
        }
    }

    /**
     * show resource placeholder for when no resource is available
     */
    protected void showPlaceholder() {
        if ( imageView != null ) {
            // Shows the placeholder only if no resource has arrived and the fragment is attached,
            // because the drawable is read through the activity's resources.
            if (resource == null && getActivity() != null) {
                imageView.setBackground(getActivity().getResources().getDrawable(2131231627));
                onPlaceholder(true);
            }
        }
    }

    /** Whether this item screen can send its item to a cast device; video screens can. */
    protected boolean isCastSupported() {
        return false;
    }

    /** Shows or hides the video icon of screens that have one. */
    protected void setVideoIconVisible(boolean visible) {
    }

    /**
     * showPlaceholder calls this with true right after setting the background.
     */
    protected void onPlaceholder(boolean isPlaceholder) {
        // allow subclasses to handle their own placeholder display. Ideally
        // this method would be abstract.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starting the observer here creates the item controller on demand, while getActivity() is
        // already non-null.
        getItemController().startObserver();
        if (supportsFullscreen()) {
            subscribeToEvents();
        }
    }

    protected void subscribeToEvents() {
        // Events are moved to the main thread because handleNetworkEvent changes networkProgress.
        // Errors are only logged.
        eventSubscription = getItemController().getOperationEvents()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::handleNetworkEvent, RxUtils.LOG_ERROR);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // icicle is null on first creation, and restoreState then does nothing.
        restoreState(icicle);
        Log.info(TAG, SourceHolderFragment.this::describeRecreate);
        // Opting in makes onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);

        //detect whether blog post feature is supported and enable blog post options
        if (AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.BLOGPOST)) {
            blogSubscription = AppFactory.createBlogSapiSource().observeBlogState().observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::onBlogFeatureChanged, RxUtils.LOG_ERROR);

        }
    }

    /**
     * Any emission enables blog posting, whatever the context holds.
     */
    private void onBlogFeatureChanged(BlogContext context) throws Exception {
        blogPostEnabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(TAG, SourceHolderFragment.this::describeCreateView);
        // Passing false uses container only for layout params; the fragment framework attaches the
        // view itself.
        View view = inflater.inflate(getLayoutId(),
                container, false /* don't attach to root */);
        return view;
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, SourceHolderFragment.this::describeDestroyView);
        // Teardown order: subclass release hook, cancelling the load, then detaching listeners.
        // cancel(true) lets the running task be interrupted, and its onCancelled clears sLoading.
        super.onDestroyView();
        releaseResources();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (imageView != null) {
            imageView.setSingleTapListener(null);
        }
        // The visibility listener was set only when fullscreen is supported, so it is cleared
        // under the same condition.
        if (supportsFullscreen()) {
            networkProgress.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    public void releaseResources() {
        //Nothing to do
    }

    @Override
    public void onDestroy() {
        if (blogSubscription != null) {
            blogSubscription.dispose();
            // Nulled so a later onDestroy does not dispose it again.
            blogSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Reverses onAttach: stops the observer, then disposes the event subscription when one was
        // made.
        getItemController().stopObserver();
        if (supportsFullscreen()) {
            disposeSubscription();
        }
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isFamilyItem()) {
            inflater.inflate(R.menu.menu_singleitem_not_family, menu);
        }
        // The face menu is added only when the item was opened from a label that isFace reports
        // true for.
        if (hasFaceLabel()) {
            inflater.inflate(R.menu.menu_singleitem_face, menu);
        }
        // The helper may return null when no cast entry exists. When it returns one, the entry is
        // visible only for editable items of a synced plugin.
        MenuItem item = CastMenuHelper.setupMenuItem(menu, getCast());
        if(item != null){
            if (!isEditable()) {
                item.setVisible(false);
            } else {
                item.setVisible(getRefreshablePlugin().isSynced());
            }
        }

        // Only a menu holding the favorites entry is kept; hasFavoriteItem false marks it as the
        // options menu.
        if (menu.findItem(R.id.menuid_favorites) != null) {
            this.menu = menu;
            hasFavoriteItem = false;
        }
    }

    /**
     * The bottom-bar counterpart of onCreateOptionsMenu. It keeps the menu with hasFavoriteItem
     * true, and runs the favorite check before the family menu is inflated.
     */
    public void createBottomMenu(Menu menu, MenuInflater inflater) {
        if (!isFamilyItem()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_notfamily, menu);
        }
        if (menu.findItem(R.id.menuid_fragment_mark_favorite) != null) {
            this.menu = menu;
            hasFavoriteItem = true;
        }
        if (isFamilyItem()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The favorite icon is refreshed before visibility is set. configureMenu refreshes it
        // again for non-family items.
        refreshFavoriteState();
        configureMenu(menu);
    }

    /**
     * Used for the bottom menu. It skips the first favorite refresh of onPrepareOptionsMenu, but
     * configureMenu still refreshes it for non-family items.
     */
    public void prepareMenu(Menu menu) {
        configureMenu(menu);
    }

    private void configureMenu(Menu menu) {
        // When the item is not in the plugin's active table, the menu keeps its inflated
        // visibility.
        if (!hasCurrentItem()) {
            return;
        }
        // Save to gallery is offered only when isStoredLocally is true and the item is not a
        // favorite.
        if (isStoredLocally() && !isFavorite()) {
            showMenuItem(menu, R.id.menuid_savetogallery);
        } else {
            hideMenuItem(menu, R.id.menuid_savetogallery);
        }
        // For family items, exactly one of remove-from-hub and import is shown, depending on
        // whether the current user owns the item.
        if (isFamilyItem()) {
            if (isInFamilyHub()) {
                showMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
                hideMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
            } else {
                showMenuItem(menu, R.id.menuid_singleitem_importToMyAccount);
                hideMenuItem(menu, R.id.menuid_singleitem_removeFromFamilyHub);
            }
        } else {
            refreshFavoriteState();
        }
        if (isEditable()) {
            showMenuItem(menu, R.id.menuid_fragment_add_to_album);
            showMenuItem(menu, R.id.menuid_delete);
        } else {
            hideMenuItem(menu, R.id.menuid_fragment_add_to_album);
            hideMenuItem(menu, R.id.menuid_delete);
        }
        boolean foldersSupported = AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.FOLDERS);
        boolean showFolderOptions = getPreviewerOption().getShowFolderOptions();
        // When the previewer asks for folder options, remove and move are shown and add is left
        // alone. Otherwise only add is set, and it also needs an editable item. All three need the
        // FOLDERS server feature.
        if (showFolderOptions) {
            MenuItem removeItem = menu.findItem(R.id.menuid_fragment_remove_from_folder);
            if (removeItem != null) {
                removeItem.setVisible(foldersSupported && getPreviewerOption().showRemoveFromFolderOption());
            }
            MenuItem moveItem = menu.findItem(R.id.menuid_fragment_move_to_folder);
            if (moveItem != null) {
                moveItem.setVisible(foldersSupported);
            }
        } else {
            MenuItem addItem = menu.findItem(R.id.menuid_fragment_add_to_folders);
            if (addItem != null) {
                addItem.setVisible(foldersSupported && isEditable());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset first, so the flag stays true only after the share case. Submenu clicks that
        // bindMenuClicks routes back here clear it again.
        this.shareClicked = false;
        Long itemId = getItemId2();
        switch (item.getItemId()) {
            case R.id.menuid_delete:
                deleteItem();
                break;
            case R.id.menuid_favorites:
            case R.id.menuid_non_favorites:
            case R.id.menuid_fragment_mark_favorite:
            case R.id.menuid_fragment_mark_non_favorite:
                toggleFavorite();
                break;
            case R.id.menuid_savetogallery:
                saveToGallery(false);
                // This branch and the others that return false report the click as not consumed
                // after handling it, so the framework keeps dispatching it.
                return false;
            case R.id.menuid_setAsCover:
                setAsCover();
                return false;
            case R.id.menuid_share:
            case R.id.menuid_fragment_share:
                showShareMenu(item);
                // The submenu is rebuilt before the flag is set; wasShareClicked reads the flag.
                shareClicked = true;
                jitTips.recordTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_SHARE);
                break;
            case R.id.menuid_share_via: {
                AnalyticsExtras extras = buildTrackingExtras();
                getAnalytics().trackEvent(Event.SHARE, extras);
                // The share-via case is tracked before the controller sends the item.
                getItemController().sendItemTo((ScreenView) getHostActivity());
            }
            break;
            case R.id.menuid_get_link:
                // showNotBackedUpToast returns true when it blocked the action, so the link is
                // sent only for backed-up items.
                if (!showNotBackedUpToast(R.string.item_not_backed_up_toast)) {
                    getItemController().sendItem();
                    getAnalytics().trackEvent(Event.SHARE, buildTrackingExtras());
                }
                break;
            case R.id.menuid_post_to_blog: {
                if (itemId != null && !showNotBackedUpToast(R.string.item_not_backed_up_toast)) {
                    ScreenNavigator navigator = Controller.getInstance().getSyncManager();
                    new BlogPostShareHandler(navigator, getStringProvider())
                            .shareItems(Collections.singleton(itemId), refreshablePlugin, getActivity());
                }
            }
            break;
            case R.id.menuid_post_to_family: {
                if (itemId != null && !showNotBackedUpToast(R.string.item_not_backed_up_toast)) {
                    // checkConnection shows the offline message itself, so the family actions
                    // silently do nothing when offline.
                    if (checkConnection()) {
                        FamilyHubActionHandler handler = new FamilyHubActionHandler(getController());
                        Vector<Long> ids = new Vector<>();
                        ids.add(itemId);
                        handler.postItemsToFamilyHub(ids, getRefreshablePlugin(), (ScreenView) getActivity());
                        trackFamilyPost();
                    }
                }
            }
            break;
            case R.id.menuid_singleitem_removeFromFamilyHub: {
                if (itemId != null) {
                    if (checkConnection()) {
                        FamilyHubActionHandler handler = new FamilyHubActionHandler(getController());
                        Vector<Long> ids = new Vector<>();
                        ids.add(itemId);
                        handler.removeItemsFromFamilyHub(ids, (ScreenView) getActivity());
                        trackFamilyRemove();
                    }
                }
            }
            break;
            case R.id.menuid_singleitem_importToMyAccount: {
                if (itemId != null) {
                    if (checkConnection()) {
                        FamilyHubActionHandler handler = new FamilyHubActionHandler(getController());
                        Vector<Long> ids = new Vector<>();
                        ids.add(itemId);
                        handler.importItemsToAccount(ids, (ScreenView) getActivity());
                    }
                }
            }
            break;
            case R.id.menuid_fragment_add_to_album:
                addToAlbum();
                return false;
            case R.id.menuid_fragment_info:
                // Inflate the stub of the infopanel if it was not already inflated
                if (infoPanel == null) {
                    ViewStub infoPanelStub = (ViewStub) getView().findViewById(R.id.stub_infopanel);
                    infoPanel = infoPanelStub.inflate();
                }
                // Rows are rebuilt before each toggle, so an opened panel shows the current
                // record.
                populateDetails(infoPanel);
                toggleInfoPanel(infoPanel);
                break;
            case R.id.menuid_fragment_add_to_folders:
                addToFolders();
                return false;
            case R.id.menuid_fragment_move_to_folder:
                moveToFolder();
                return false;
            case R.id.menuid_fragment_remove_from_folder:
                removeFromFolder();
                return false;
            default:
                return false;
        }
        return true;
    }

    private void addToFolders() {
        // This id from the "id" column is replaced by the id that handleLuidAddToFolder emits,
        // before the picker opens.
        selectedId = getCurrentItem().getLong(getCurrentItem().getColumnIndex("id"));
        AddToFolderHandler newHandler = new AddToFolderHandler(AppFactory.createAccountStore(),
                ServiceLocator.getRefreshScheduler(), getStringProvider(), getController().getSyncManager());
        LegacyAddToFolderHandler handler = new LegacyAddToFolderHandler(newHandler, getController().getSyncManager(), getStringProvider());
        // The picker is launched on the main thread once the handler emits the filtered ids.
        handler.handleLuidAddToFolder(Collections.singletonList(selectedId), refreshablePlugin)
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::launchAddFolderPicker, RxUtils.LOG_ERROR);
    }

    private void launchAddFolderPicker(List filtered) throws Exception {
        // The server's add takes the item's guid: handleLuidAddToFolder answers it for the id.
        selectedId = (Long) filtered.get(0);
        // Expects at least one element in filtered; get(0) throws on an empty list.
        addToFolderLauncher.launch(FolderPickerContract.getAddConfiguration());
    }

    /**
     * A null folder id does nothing. The item comes from selectedId, which may have been restored
     * from saved state if the fragment was recreated while the picker was open.
     */
    private void onAddToFolderSelected(Long selected) {
        if (selected != null) {
            AddToFolderHandler newHandler = new AddToFolderHandler(AppFactory.createAccountStore(),
                    ServiceLocator.getRefreshScheduler(), getStringProvider(), getController().getSyncManager());
            LegacyAddToFolderHandler handler = new LegacyAddToFolderHandler(newHandler, getController().getSyncManager(), getStringProvider());
            // Progress is shown on the activity. Completion is ignored and errors are only logged.
            handler.handleSapiCallWithProgress(getActivity(), Collections.singletonList(selectedId), selected)
                    .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
        }
    }

    private void moveToFolder() {
        // Unlike addToFolders, which starts from the "id" column and takes the guid its check
        // answers, moving uses the item's guid parsed as a long. Long.parseLong throws
        // NumberFormatException if the guid is not numeric.
        selectedId = Long.parseLong(MediaMetadataUtils.getGuid(getCurrentItem()));
        AddToFolderHandler handlerNew = new AddToFolderHandler(AppFactory.createAccountStore(),
                ServiceLocator.getRefreshScheduler(), getStringProvider(), getController().getSyncManager());
        // The emitted list is not used; launchMoveFolderPicker only opens the picker.
        handlerNew.getFilteredItems(Collections.singletonList(selectedId), refreshablePlugin)
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::launchMoveFolderPicker, RxUtils.LOG_ERROR);
    }

    private void launchMoveFolderPicker(List filtered) throws Exception {
        moveToFolderLauncher.launch(FolderPickerContract.getMoveConfiguration());
    }

    private void onMoveFolderSelected(Long selected) {
        if (selected != null) {
            // The activity is read once, before the asynchronous call, and that same instance is
            // finished when the move completes.
            Activity activity = getActivity();
            AddToFolderHandler handler = new AddToFolderHandler(AppFactory.createAccountStore(),
                    ServiceLocator.getRefreshScheduler(), getStringProvider(), getController().getSyncManager());
            handler.performSapiCall(Collections.singletonList(selectedId), selected)
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(() -> finishWithRemoval(activity), RxUtils.LOG_ERROR);
        }
    }

    private void finishWithRemoval(Activity activity) throws Exception {
        finishRemoved(activity);
    }

    private void finishAfterRemove() throws Exception {
        finishRemoved(getActivity());
    }

    /**
     * The activity must be non-null. The result carries the REMOVED_FROM_FOLDER extra with
     * RESULT_OK, so the opener can tell that the item left the folder.
     */
    private void finishRemoved(Activity activity) {
        Intent data = new Intent().putExtra("REMOVED_FROM_FOLDER", "REMOVED_FROM_FOLDER");
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    private void removeFromFolder() {
        List<Long> filesToRemove = new ArrayList<>();
        // Like moveToFolder, the guid is parsed as a long and must be numeric.
        filesToRemove.add(Long.parseLong(MediaMetadataUtils.getGuid(getCurrentItem())));
        Long parentFolderId = getPreviewerOption().getParentFolderId();
        // Without a parent folder id from the previewer options, only an error is logged and
        // nothing is removed.
        if (parentFolderId != null) {
            RemoveFromFolderHandler removeFromFolderHandler = new RemoveFromFolderHandler(AppFactory.createAccountStore(),
                    ServiceLocator.getRefreshScheduler(), getStringProvider(), getController().getSyncManager());
            // Unlike the move, this result is not moved to the main thread before
            // finishAfterRemove reads getActivity().
            removeFromFolderHandler.handleRemoveFromFolder(filesToRemove, parentFolderId)
                    .subscribe(this::finishAfterRemove, RxUtils.LOG_ERROR);
        } else {
            Log.error(TAG, SourceHolderFragment::describeMissingParent);
        }
    }

    private static String describeMissingParent() {
        return "Parent folder id not set!";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 123 with RESULT_OK is handled. The extra present decides between
        // adding to an existing label and creating a new one, and super is always called.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    ActivityResultUtils.handleAddItemsResult(data, (ScreenView) getActivity(), getController());
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    ActivityResultUtils.handleCreateLabelResult(data, (ScreenView) getActivity(), getController());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the share tooltip.
     */
    @Override
    public void onSelect() {
        // Posts removal of tooltip 4, the one onDeselect builds, to the UI thread. Nothing happens
        // when there is no host activity.
        final AppCompatActivity activity = getHostActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> showShareTooltip(activity));
    }

    /**
     * Shows the share tooltip on the share menu item.
     */
    @Override
    public void onDeselect() {
        AppCompatActivity activity = getHostActivity();
        if (activity == null) return;
        // The action bar is shown first, so the share action view can exist as the tooltip anchor.
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) actionbar.show();
        View view = activity.findViewById(R.id.menuid_fragment_share);
        if (view == null) return;
        // The tooltip needs getContext(), so it is built only while the fragment is added. It
        // closes on any touch or after 6000 ms, and its id 4 matches the removal in
        // showShareTooltip.
        if (isAdded()) {
            Tooltip.make(getContext(), new Tooltip.Builder(4)
                    .anchor(view, Tooltip.Gravity.TOP)
                    .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 6000L)
                    .fitToScreen(true)
                    .text(Controller.getInstance().getSourceManager().getString("faces_detected_invite_to_share"))
                    .withArrow(true)
                    .withOverlay(false)
                    .withStyleId(R.style.tool_tip_balloon_layout))
                    .show();
        }
    }

    /**
     * Closes the options menu.
     */
    @Override
    public void onClose() {
        if (menu != null) {
            menu.close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debug(TAG, SourceHolderFragment.this::describeViewCreated);
        // imageView is bound here, before anything in this method uses it.
        imageView = view.findViewById(R.id.openitem_image);
        GallavioSubsamplingScaleImageView.SingleTapListener listener = null;
        try {
            // A host that does not implement SingleTapListener makes the cast fail; this is logged
            // and no tap listener is set.
            listener = (GallavioSubsamplingScaleImageView.SingleTapListener) getActivity();
        } catch (ClassCastException cce) {
            Log.error(TAG, SourceHolderFragment::describeCastError);
        }
        if (listener != null) {
            imageView.setSingleTapListener(listener);
        }
        if (savedInstanceState != null) {
            // Restores the String form written by onSaveInstanceState.
            resource = savedInstanceState.getString("resource");
        }

        // Tells the plugin's table change listener about the current record, which may be null
        // when the item is not in the active table.
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
        TableChangeListener changeListener = refreshablePlugin.getSourceProvider();
        if (changeListener != null) {
            changeListener.notifyTupleChanged(item, refreshablePlugin.getActiveTable());
        }
        imageView.setZoomable(zoomable);
        progressBar = view.findViewById(R.id.openitem_progress);
        if (supportsFullscreen()) {
            setupProgressBar(view);
        }
        // The first visibility comes from the view's current flags; later changes arrive through
        // onSystemUiVisibilityChanged.
        uiVisible = (view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        // A load starts only if onResourceRequested ran earlier. The task is kept so onDestroyView
        // can cancel it.
        if (resourceRequest != null) {
            loadTask = new ImageLoadTask(this, resourceRequest);
            loadTask.executeOnExecutor(sExecutor);
        }
        // Applies a resource already known from applyResource or from restored state, without
        // waiting for the load.
        applyImage();
    }

    private static String describeCastError() {
        return "unable to cast activity to singletaplistener";
    }

    /**
     * This is needed to track the displayed number when the activity
     * is re-created.
     */
    @Override
    public void setArguments(Bundle icicle) {
        super.setArguments(icicle);
        restoreState(icicle);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        Log.debug(TAG, SourceHolderFragment.this::describeSaveState);
        icicle.putBoolean("setZoomable", zoomable);
        // The resource is saved under one key, as an int or a String. Other types, such as a
        // ScreenKey, are not saved.
        if (resource instanceof Integer) {
            icicle.putInt("resource", (Integer) resource);
        } else if (resource instanceof String) {
            icicle.putString("resource", (String) resource);
        }
        icicle.putInt("setResourceNumber", resourceNumber);
        icicle.putLong("selectedId", selectedId);
        super.onSaveInstanceState(icicle);
    }

    public void resetImageView() {
        // Does nothing before the view is bound.
        if ( imageView != null ) {
            imageView.resetZoom();
        }
    }

    public boolean isZoomedIn() {
        return imageView != null ? imageView.isZoomedIn() : false;
    }

    /**
     * private helper to read values from the bundle (when creating
     * or restoring the fragment)
     * @param bundle the bundle which contains the fragment parameters and
     * state
     */
    private void restoreState(Bundle bundle) {
        if(bundle != null) {
            zoomable = bundle.getBoolean("setZoomable");
            resourceNumber = bundle.getInt("setResourceNumber", -1);
            selectedId = bundle.getLong("selectedId");
        }
    }

    private String describeRecreate() {
        return "(Re)created " + (Object) this + " with resourceNumber=" + resourceNumber;
    }

    /**
     * Hides the share tooltip.
     */
    private void showShareTooltip(AppCompatActivity activity) {
        Log.info(TAG, SourceHolderFragment.this::describeTooltipHide);
        Tooltip.remove(activity, 4);
    }

    private String describeTooltipHide() {
        return "hiding tooltip on item " + getItemId2();
    }

    /*
    * Show toast if current item is not backed up to the Cloud
    * @param message resource id of message to display
    * return boolean flag informing whether the item is not backed up
    */
    public boolean showNotBackedUpToast(int message) {
        boolean isNotBackedUp = isNotBackedUp();
        if (isNotBackedUp) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        return isNotBackedUp;
    }

    /**
     * Whether the share menu was opened.
     *
     * @return
     */
    @Override
    public boolean wasShareClicked() {
        return shareClicked;
    }

    @Override
    public void resetShareFlag(Menu menu) {
        if (menu instanceof MenuBuilder) {
            Menu visibleMenu = ((MenuBuilder) menu).getRootMenu();

            if (visibleMenu.size() > 0) {
                MenuItem firstItem = visibleMenu.getItem(0);

                if (R.id.menuid_fragment_share == firstItem.getItemId()) {
                    shareClicked = false;
                }
            }
        }
    }

    /**
     * Called only when supportsFullscreen is true, and binds networkProgress.
     */
    private void setupProgressBar(View view) {
        networkProgress = view.findViewById(R.id.openitem_network_progress);
        networkProgress.setOnSystemUiVisibilityChangeListener(
                SourceHolderFragment.this::onSystemUiVisibilityChanged);
        // Apply the status bar height to the top margin of the progress bar:
        // since its position is absolute, it would be overlaid with the status
        // bar otherwise (when in immersive mode, the status bar is always
        // shown over the content)
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                networkProgress.getLayoutParams();
        // Uses the status bar height from getStatusBarHeight, which is 0 when the system dimension
        // cannot be found.
        layoutParams.topMargin = getStatusBarHeight();
        networkProgress.setLayoutParams(layoutParams);
    }

    private void onSystemUiVisibilityChanged(int visibility) {
        // The UI counts as visible while SYSTEM_UI_FLAG_FULLSCREEN is clear. For example, entering
        // fullscreen sets the flag, uiVisible becomes false and the network bar hides.
        boolean isUiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        uiVisible = isUiVisible;
        updateProgressVisibility();
    }

    /**
     * Collects the source extra and, when the controller has a record, the cloud origin extra, for
     * the share and delete events.
     */
    private AnalyticsExtras buildTrackingExtras() {
        AnalyticsExtras extras = new AnalyticsExtras();
        addItemExtra(extras);
        StorageRecord item = getCurrentItem();
        addCloudExtra(extras, item);
        return extras;
    }

    private void addItemExtra(AnalyticsExtras extras) {
        // Reads refreshablePlugin directly, so getRefreshablePlugin must already have run.
        extras.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraValueForSource(refreshablePlugin.getName()));
    }

    /*
     * Tracking screenview opening or closing info page
     */
    protected void trackInfoPage(boolean opened) {
        if (opened) {
            String name = getStringProvider().getString("monitor_tag_activity_androidinfopage");
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraValueForSource(refreshablePlugin.getName()));
            getAnalytics().trackScreenName(getHostActivity(), name, extras);
        } else {
            getAnalytics().trackActivity(getHostActivity(), null);
        }
    }


    private void addCloudExtra(AnalyticsExtras extras, StorageRecord item) {
        // Without a record the cloud extra is left out and the other extras stay.
        if(item == null) {
            return;
        }
        String origin = MediaMetadataUtils.getOrigin(item);
        extras.putString(ExtraKey.CLOUD,
                app.analytics3.AnalyticsExtras.Companion.normalizeSource(origin));
    }

    /**
     * The face hint flag is added only when the utils report the hint as shown for this item.
     */
    private void addFaceHint(AnalyticsExtras extras) {
        // Only add if the "detected face(s)" hint if shown
        Vector<Long> ids = new Vector<Long>(Collections.singletonList(getItemId2()));
        if (ServiceLocator.getUtils().isFaceHintShown(ids)) {
            extras.putString(ExtraKey.FACE_DETECTED_HINT_DISPLAYED, Boolean.TRUE.toString());
        }
    }

    private void trackSaveToDevice() {
        AnalyticsHolder.monitor.trackEvent(Event.SAVE_TO_DEVICE, buildTrackingExtras());
    }

    private void trackFamilyPost() {
        AnalyticsExtras extras = buildActionExtras(ExtraValue.FAMILY_POST);
        addFaceHint(extras);
        AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extras);
    }

    /**
     * Adds the action value first, then the source extra from addItemExtra.
     */
    private AnalyticsExtras buildActionExtras(ExtraValue action) {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.ACTION, action);
        addItemExtra(extras);
        return extras;
    }

    private void trackFamilyRemove() {
        AnalyticsExtras extras = buildActionExtras(ExtraValue.FAMILY_REMOVE);
        AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extras);
    }

    private String describeDestroyView() {
        return "onDestroyView() " + (Object) this;
    }
    private String describeViewCreated() {
        return "onViewCreated() " + (Object) this;
    }
    private String describeCreateView() {
        return "onCreateView() " + (Object) this;
    }
    private String describeSaveState() {
        return "onSaveInstanceState() " + (Object) this;
    }

    /**
     * Updates the UI of the network progress bar.
     */
    private void updateProgressVisibility() {
        // Both conditions must hold. For example, a running operation while fullscreen hides the
        // bar, and showing the system UI makes it visible again.
        boolean visible = uiVisible && networkBusy;
        networkProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public void triggerShare() {
        // Opens the share entry of the kept menu as if it had been clicked. Nothing happens when
        // no menu was kept.
        if (menu != null) {
            menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        }

    }

    @Override
    public void onStop() {
        // Flushes a pending favorite write: the delayed runnable is removed and posted again
        // without delay, so the write runs soon after onStop instead of after the full delay.
        if (hidePending) {
            handler.removeCallbacks(hideRunnable);
            handler.post(hideRunnable);
        }
        super.onStop();
    }

    public boolean isLoading() {
        return sLoading;
    }

    protected MessageLookup getStringProvider() {
        return getController().getSourceManager();
    }

    /**
     * Uses the size limit of the record in the active table; a missing record counts as backed up.
     */
    public boolean isNotBackedUp() {
        StorageRecord currentItem = MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
        return currentItem != null ? MediaMetadataUtils.exceedsSizeLimit(currentItem) : false;
    }

    /*
     * Whether this item was opened from a label, read from the "itemBelongToLabel" flag
     */
    private boolean belongsToLabel() {
        // getArguments() must be non-null, as in the other argument readers below.
        return getArguments().getBoolean("itemBelongToLabel", false);
    }

    protected long getLabelId() {
        return getArguments().getLong("labelId", 0);
    }

    /**
     * Bundle.getLong returns 0 for a missing "item_id", so the boxed value is never null.
     */
    protected Long getItemId2() {
        return getArguments().getLong("item_id");
    }

    protected Label getLabel() {
        return getController().getLabels().getLabel(getLabelId());
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    /**
     * Comes from the item controller, while hasCurrentItem, isEditable and others look the item up
     * in the plugin's active table.
     */
    private StorageRecord getCurrentItem() {
        return getItemController().getMetadata();
    }

    private boolean hasCurrentItem() {
        return MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable()) != null;
    }

    public boolean isEditable() {
        return MediaMetadataUtils.isOwnedByCurrentUser(
                MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable()));
    }

    public boolean isNotSynced(StorageRecord item) {
        return !MediaMetadataUtils.hasNoForeignOrigin(item);
    }

    /**
     * Sets the current item as cover of the label it was opened from
     */
    public void setAsCover() {
        // Does nothing unless the item was opened from a label; the label comes from the "labelId"
        // argument.
        if (belongsToLabel()) {
            new LabelActionsHandler(getController(), getRefreshablePlugin(), (ScreenView) getHostActivity())
                    .moveItemToLabel(getItemId2(), getLabel());
        }
    }

    public void addToAlbum() {
        if (!showNotBackedUpToast(R.string.item_not_backed_up_toast) && checkConnection()) {
            Vector<Long> items = new Vector<Long>(1);
            items.add(getItemId2());
            albumTask = new AddToLabelHandler(getRefreshablePlugin(), Controller.getInstance());
            // Passes the opening label id, or -1 when the item was not opened from a label.
            albumTask.addItemsToAlbum(items, (ScreenView) getHostActivity(), (belongsToLabel()) ? getLabelId() : -1L);
        }
    }

    private void deleteItem() {
        deleteSelected();
        // Tracking runs right after promptDeletion returns.
        AnalyticsExtras extras = buildTrackingExtras();
        getAnalytics().trackEvent(Event.DELETE, extras);
    }

    protected void deleteSelected() {
        Vector<Long> ids = new Vector<>();
        ids.add(getItemId2());
        new DeleteController(ids, getRefreshablePlugin(), (ScreenView) getActivity(), getController())
                .promptDeletion(SourceHolderFragment::onDeleteCompleted);
    }

    /**
     * Empty completion callback for promptDeletion.
     */
    private static void onDeleteCompleted() {
    }

    private void toggleFavorite() {
        // Toggles the controller state first, so the icon and the delayed write both use the new
        // value.
        getItemController().toggleEnabled();
        updateFavoriteIcon(getItemController().isEnabled());
        scheduleHide(getItemId2());
        jitTips.recordTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_FAVORITE);
    }


    /**
     * Only one write is pending at a time. For example, a toggle on at 0 s and off at 1 s post one
     * runnable at 0 s, and at 3 s it writes the controller's current false.
     */
    private void scheduleHide(final long guid) {
        if (!hidePending) {
            hidePending = true;
            hideRunnable = () -> runScheduledHide(guid);
            handler.postDelayed(hideRunnable, 3000);
        }
    }

    private void runScheduledHide(long guid) {
        // Reads the controller state when it runs, not when it was scheduled, then clears
        // hidePending.
        FavoriteUtil.setFavorite(guid, getRefreshablePlugin(), getItemController().isEnabled());
        hidePending = false;
    }

    private void saveToGallery(final boolean interactionAllowed) {
        // When the save completes, the menu is invalidated so the save entry's visibility is
        // worked out again.
        Runnable onComplete = this::invalidateMenu;
        runSaveAction(onComplete, null, interactionAllowed, false);
    }

    protected void runSaveAction(Runnable onSuccess, Runnable onFailure, boolean interactionAllowed,
                                 boolean skipConfirmation) {
        // Without a connection the offline message is shown and nothing is tracked or saved.
        if (checkConnection()) {
            trackSaveToDevice();
            Vector<Long> ids = new Vector<>(1);
            ids.addElement(getItemId2());
            // Items are saved from the remote copy when the plugin has a sync source.
            new SaveItemsHandler(getRefreshablePlugin(), Controller.getInstance())
                    .saveItems(ids, getRefreshablePlugin().isSyncable(), (ScreenView) getActivity(),
                            onSuccess, onFailure, interactionAllowed, skipConfirmation);
        }
    }

    protected void invalidateMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Show the share menu for the retrieved item.
     *
     * @param menuItem
     */
    private void showShareMenu(MenuItem menuItem) {
        // The submenu is cleared first so repeated share clicks do not stack entries. Blog and
        // family entries are added before the shared items, then every entry is bound.
        menuItem.getSubMenu().clear();
        addBlogPostItem(menuItem.getSubMenu());
        addFamilyPostItem(menuItem.getSubMenu());
        ShareMenuBuilder.addShareItems(menuItem, getContext());
        bindMenuClicks(menuItem);
    }

    private void bindMenuClicks(MenuItem menuItem) {
        for (int i = 0; i < menuItem.getSubMenu().size(); ++i) {
            // Each submenu entry is routed to onOptionsItemSelected, where the blog and family
            // cases handle the entries added at runtime.
            menuItem.getSubMenu().getItem(i).setOnMenuItemClickListener(this::onOptionsItemSelected);
        }
    }

    protected TextView findNameView(final View parent) {
        return (TextView) parent.findViewById(R.id.openitem_lblname);
    }

    private void disposeSubscription() {
        if (eventSubscription != null &&
                !eventSubscription.isDisposed()) {
            eventSubscription.dispose();
            eventSubscription = null;
        }
    }

    private void handleNetworkEvent(NetworkOperationObserver.NetworkOperationEvent event) throws Exception {
        // START shows an indeterminate bar. UPDATE switches to a determinate bar at the event's
        // percent; for example, 40 sets progress 40. END clears networkBusy, which hides the bar.
        switch (event.getType()) {
            case START:
                networkProgress.setIndeterminate(true);
                markNetworkBusy();
                break;
            case UPDATE:
                networkProgress.setIndeterminate(false);
                markNetworkBusy();
                int progress = event.getProgress().getPercent();
                networkProgress.setProgress(progress);
                break;
            case END:
                onOperationEnded();
                break;
            default:
                break;
        }
    }

    private void markNetworkBusy() {
        networkBusy = true;
        updateProgressVisibility();
    }

    private void onOperationEnded() {
        networkBusy = false;
        updateProgressVisibility();
    }

    /**
     * checking the internet connection before action
     *
     * @return
     */
    protected boolean checkConnection() {
        // Returns whether the navigator reports a connection, and shows the no_connection_toast
        // text when it does not.
        ScreenNavigator navigator = getController().getSyncManager();
        MessageLookup source = getController().getSourceManager();
        return navigator.isConnectedOrShowMessage((ScreenView) getActivity(), source.getString("no_connection_toast"));
    }

    /**
     * Wrapper for the menu item checking if this menu should be visible
     *
     * @param menu
     * @param itemId
     */
    protected void showMenuItem(Menu menu, int itemId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    /**
     * Wrapper for the menu item checking if this menu should be hidden
     *
     * @param menu
     * @param itemId
     */
    protected void hideMenuItem(Menu menu, int itemId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    protected String getFamilyPostLabel() {
        return Controller.getInstance().getSourceManager()
                .getString("family_btnPostToFamilyHub");
    }

    protected String getBlogPostLabel() {
        return Controller.getInstance().getSourceManager()
            .getString("blogpost_post_to_blog");
    }

    public boolean isPictureOrVideo() {
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
        if (item != null) {
            String mediaType = MediaMetadataUtils.getMediaTypeRaw(item);
            // Compares the raw media type with the picture and video names; any other type, or a
            // missing record, gives false.
            if (MetadataType.PICTURE.getName().equals(mediaType)
                    || MetadataType.VIDEO.getName().equals(mediaType)) {
                return true;
            }
        }

        return false;
    }

    public boolean isFamilyItem() {
        // The plugin id is compared with 1024, the same test refreshFavoriteState uses.
        return getRefreshablePlugin().getId() == 1024;
    }

    protected boolean isInFamilyHub() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        FamilyItemsMetadata familyItemsMetadata = new FamilyItemsMetadata();
        String userIdent = configuration.getProfileModel().getUserId();
        // Asks a new FamilyItemsMetadata whether the item is owned by the current profile's user
        // id.
        return familyItemsMetadata.isOwnedBy(getItemId2(), userIdent);
    }

    private void addFamilyPostItem(SubMenu menu) {
        // The family entry is added only when FamilyHelper reports a family.
        if (FamilyHelper.getInstance().hasFamily()) {
            String label = getFamilyPostLabel();
            menu.add(0, R.id.menuid_post_to_family, 0, label);
        }
    }

    private void addBlogPostItem(SubMenu menu) {
        // The blog entry needs the blog state to have enabled posting and the item to be a picture
        // or video.
        if (blogPostEnabled && isPictureOrVideo()) {
            String label = getBlogPostLabel();
            menu.add(0, R.id.menuid_post_to_blog, 0, label);
        }
    }

    protected boolean hasFaceLabel() {
        if (belongsToLabel()) {
            Label label = getLabel();
            return label != null && label.isFace();
        }
        return false;
    }

    /**
     * Hook to decide if to support full screen option or not.
     *
     * @return
     */
    protected boolean supportsFullscreen() {
        // When overridden to false, there is no event subscription and no networkProgress, and no
        // system UI listener is set or cleared.
        return true;
    }

    public SourceHolderController getItemController() {
        // Created once, on first use, which is normally onAttach. It captures the activity, the
        // plugin and the item id as they are at that moment.
        if (itemController == null) {
            itemController = new SourceHolderController(getActivity(), this, getRefreshablePlugin(), getItemId2());
        }
        return itemController;
    }

    private boolean isStoredLocally() {
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
        // Decided by MediaMetadataUtils.isPendingNotLocal on the record from the active table.
        return MediaMetadataUtils.isPendingNotLocal(item);
    }

    private boolean isFavorite() {
        return getItemController().isEnabled();
    }

    protected RefreshablePlugin getRefreshablePlugin() {
        // Resolved once from the "refreshable_plugin_id" argument and kept for the life of the
        // fragment.
        if (refreshablePlugin == null) {
            int id = getArguments().getInt("refreshable_plugin_id");
            refreshablePlugin = getController().getConnector().getSourceById(id);
        }
        return refreshablePlugin;
    }

    private PreviewerOption getPreviewerOption() {
        // A default PreviewerOption is used when the argument is missing.
        if (getArguments().containsKey("PreviewerOption")) {
            return (PreviewerOption) getArguments().getSerializable("PreviewerOption");
        } else {
            return new PreviewerOption();
        }
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension; an id of 0 means it was not found,
        // and the height is then 0.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public void updateFavoriteIcon(boolean isFavorite) {
        // Runs only when a menu is kept and the fragment is added, because the host activity is
        // passed on.
        if (menu != null && isAdded()){
            MenuItem favoriteItem = FavoriteUtil.findFavoriteMenuItem(menu,
                    hasFavoriteItem);
            MenuItem nonFavoriteItem = FavoriteUtil.findNonFavoriteMenuItem(menu,
                    hasFavoriteItem);
            FavoriteUtil.updateFavoriteMenu(getHostActivity(),
                    isFavorite, favoriteItem, nonFavoriteItem);
        }
    }

    private void refreshFavoriteState() {
        // The early return for id 1024 matches isFamilyItem.
        if (getRefreshablePlugin().getId() == 1024) {
            return;
        }
        // With no write pending, the controller is brought to the stored flag; it only offers
        // toggling, so it toggles just when they differ. With a write pending, the stored value is
        // still old, so the controller state is shown instead.
        if (!hidePending) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
            if (item == null) {
                return;
            }
            boolean itemIsFavorite = MediaMetadataUtils.isFavorite(item);
            if (itemIsFavorite != getItemController().isEnabled()) {
                getItemController().toggleEnabled();
            }
            updateFavoriteIcon(itemIsFavorite);
        } else {
            updateFavoriteIcon(getItemController().isEnabled());
        }
    }

    public void startFaceDetection() {
        getItemController().startFaceDetection();
    }

    /**
     * Appends a raw row for every column of the current record, without clearing earlier rows.
     */
    private void addDetailRows(ViewGroup layitemdetails) {
        Log.trace(TAG, SourceHolderFragment::describeItemInfo);
        StorageRecord item = getCurrentItem();
        for (int i = 0; i < item.getFieldCount(); i++) {
            String name = item.getDescriptor().getColumnName(i);
            Object value = item.getValue(i);
            View row = createDetailView(name, String.valueOf(value));
            layitemdetails.addView(row);
            Log.trace(TAG, () -> formatDetailLine(name, value));
        }
    }

    private static String formatDetailLine(String name, Object value) {
        return String.format("%s = %s", name, value);
    }

    private static String describeItemInfo() {
        return "****** Item info ******";
    }

    private List<MetadataExtractor.ColumnDef> buildDetails() {
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable());
        MetadataExtractor adapter = getRefreshablePlugin().createAdapter(item);
        LabelsItemInfoFactory labelsItemInfoFactory = LabelsItemInfoFactory.createDefault();
        List<MetadataExtractor.ColumnDef> fields = new ArrayList<MetadataExtractor.ColumnDef>();
        // With no record, the list stays empty. Opened from a label, a shared-by row is added when
        // the label factory gives non-empty text for the owner.
        if(item != null) {
            fields = adapter.extractMetadata(item,
                    labelsItemInfoFactory.getGeolocalizedLabelNames(item), Controller.getInstance().getSourceManager());
            if (belongsToLabel()) {
                String sharedBy = item.getString(item.getColumnIndex("owner"));
                String labelSharedByText = labelsItemInfoFactory.getLabelText(getLabelId(), sharedBy);
                if (!StringUtils.isNullOrEmpty(labelSharedByText)) {
                    fields.add(new MetadataExtractor.ColumnDef(null, getStringProvider().getString("shared_by_info"), labelSharedByText));
                }
            }
        }

        // The info bar message row is added only for non-family items that isNotSynced reports
        // false for, and only when the resolver returns a message.
        if (!isFamilyItem() && !isNotSynced(item)) {
            OpenItemInfoBarResolver resolver = AppFactory.createMainScreenPresenter(getRefreshablePlugin());
            String openItemResult = resolver.getInfoBarMessage(resolver.getState(item));
            if (openItemResult != null) {
                fields.add(new MetadataExtractor.ColumnDef(null, getStringProvider()
                        .getString("open_item_info"), openItemResult));
            }
        }
        return fields;
    }

    protected void populateDetails(View parent) {
        TextView nameView = findNameView(parent);
        ViewGroup layitemdetails = (ViewGroup) parent.findViewById(R.id.openitem_layitemdetails);
        // Old rows are removed because the panel is reused across toggles.
        layitemdetails.removeAllViews();
        for (MetadataExtractor.ColumnDef item : buildDetails()) {
            // Entries with an empty value produce no row.
            if (StringUtils.isNullOrEmpty(item.defaultValue)) {
                continue;
            }
            View view = null;
            // A null name marks an extra row built in buildDetails; its type is used as the label.
            if (item.name == null) {
                view = createDetailView(item.type, item.defaultValue);
            } else {
                // The name entry goes into the title view instead of becoming a row.
                if (item.name.equals("name")) {
                    if (nameView != null) {
                        nameView.setText(item.defaultValue);
                    }
                    continue;
                } else if (item.name.equals("exported")) {
                    view = buildExportedRow(item.type, item.defaultValue);
                } else if (item.name.equals("upload_content_status")) {
                    view = buildCopyrightRow(item.type, item.defaultValue);
                } else {
                    view = createDetailView(item.type, item.defaultValue);
                }
            }
            if (view != null) {
                layitemdetails.addView(view);
            }
        }

        // ClickCountListener runs addDetailRows on every eleventh click, each time appending
        // another set of raw rows.
        layitemdetails.setOnClickListener(new ClickCountListener(() -> addDetailRows(layitemdetails)));
    }

    private View buildCopyrightRow(String type, String defaultValue) {
        String cpyrstatus = AppInitializer.getInstance().getLocalization().getString("open_item_copyrighted_value");
        if (defaultValue.equals(cpyrstatus)) {
            Context parent = getActivity();
            return createCopyrightView(type, defaultValue, parent);
        } else {
            return null;
        }
    }

    private View buildExportedRow(String name, String value) {
        if (StringUtils.isNullOrEmpty(value)) {
            return null;
        }
        // The value is split only to check for album names; the row shows a fixed localized text.
        // A value of only commas, such as ",,,", splits to length 0 and gives no row.
        String[] albums = value.split(",");
        if (albums.length == 0) {
            return null;
        }
        return createDetailView(name, getStringProvider().getString("open_item_info_exported"));
    }

    protected void toggleInfoPanel(final View infoPanel) {
        // Hiding tracks the close first; showing tracks the open, then makes the panel focusable
        // so back keys reach onBackKey, and a click on it hides it again.
        if (infoPanel.getVisibility() == View.VISIBLE) {
            trackInfoPage(false);
            infoPanel.setVisibility(View.GONE);
        } else {
            trackInfoPage(true);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.setClickable(true);
            infoPanel.setFocusableInTouchMode(true);
            infoPanel.requestFocus();
            infoPanel.setOnKeyListener(this::onBackKey);
            infoPanel.setOnClickListener(this::toggleInfoPanel);
        }
    }

    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        // The back key closes the panel and is consumed; every other key falls through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toggleInfoPanel(v);
            return true;
        } else {
            return false;
        }
    }

    public static View createCopyrightView(String type, String defaultValue, Context parent) {
        // Static, so it needs the caller's context; the row is inflated with no parent.
        LayoutInflater li = LayoutInflater.from(parent);
        View view = li.inflate(
                R.layout.vwopenitemcopyrighted, null);
        TextView label = (TextView) view.findViewById(R.id.openitemcopyrighted_lbllabel);
        TextView value = (TextView) view.findViewById(R.id.openitemcopyrighted_lblvalue);
        label.setText(type);
        value.setText(defaultValue);
        return view;
    }

    private View createDetailView(String type, String defaultValue) {
        // Needs an attached activity for its inflater; label and value colors come from the
        // fragment's resources.
        LayoutInflater li = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View view = li.inflate(R.layout.vwopenitemdetail, null);
        TextView label = view.findViewById(R.id.openitemdetail_lblLabel);
        TextView value = view.findViewById(R.id.openitemdetail_lblValue);
        label.setText(type);
        label.setTextColor(getResources().getColor(R.color.common_info_text_key_color));
        value.setText(defaultValue);
        value.setTextColor(getResources().getColor(R.color.common_info_text_value_color));
        return view;
    }

    @Override
    public String toString() {
        // Shows -1 when no arguments are set, and the "item_id" value otherwise.
        return "sourceholderfragment: item id " + (getArguments() != null ? getArguments().getLong("item_id") : - 1);
    }

    public Cast getCast() {
        return ServiceLocator.getCast();
    }

    /*
    * Click listener that runs the callback once more than ten clicks were counted
    */
    private static class ClickCountListener implements View.OnClickListener {
        /**
         * Counts clicks toward the next callback and goes back to 0 each time the callback runs.
         */
        int clicks = 0;
        ClickCompleteCallback callback;

        ClickCountListener(ClickCompleteCallback clickCompleteCallback) {
            this.callback = clickCompleteCallback;
        }

        @Override
        public void onClick(View v) {
            // The post-increment compares the old count: clicks 1 to 10 only count, and the
            // eleventh sees 10, resets to 0 and runs the callback.
            if (clicks++ >= 10) {
                clicks = 0;
                callback.complete();
            }
        }

        interface ClickCompleteCallback {
            void complete();
        }
    }

    // Media loading
    /**
     * Loads the requested resource in the background, holding the
     * fragment weakly
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Object> {

        /**
         * A weak reference, so a pending load does not keep a destroyed fragment in memory; each
         * callback checks that it is still there.
         */
        private final WeakReference<SourceHolderFragment> activityRef;
        private final VersionInfo.VersionSupplier request;
        @Override
        protected Object doInBackground(Void... voids) {
            // Runs the supplier off the main thread; its result, which may be null, goes to
            // onPostExecute.
            return request.get();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the main thread. If the fragment is gone, the result is dropped and sLoading
            // stays true.
            if (activityRef.get() != null) {
                sLoading = false;
                activityRef.get().setProgressVisible(false);
                // applyResource ignores null, so a failed load leaves any earlier image in place,
                // and the placeholder shows only if resource is still null.
                activityRef.get().applyResource(o);
                if (o == null) {
                    activityRef.get().showPlaceholder();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar before the supplier runs, only if the fragment is still
            // referenced.
            if (activityRef.get() != null) {
                sLoading = true;
                activityRef.get().setProgressVisible(true);
            }

        }

        @Override
        protected void onCancelled(Object o) {
            super.onCancelled(o);
            // Cleared whether or not the fragment still exists, since onPostExecute is not called
            // after cancellation.
            sLoading = false;
        }

        private ImageLoadTask(SourceHolderFragment context, VersionInfo.VersionSupplier request) {
            activityRef = new WeakReference<SourceHolderFragment>(context);
            this.request = request;
        }
    }

    /**
     * Set in onViewCreated and cancelled in onDestroyView.
     */
    private ImageLoadTask loadTask;
}
