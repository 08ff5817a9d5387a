/*
 * Fragment page for the family space: it switches between a media pager and an empty state holding
 * a create-family placeholder, and offers menu actions that pick items from a source and post them
 * to the family hub. refreshFamilyView is the central step, and resume, unhide, folder changes,
 * bus messages and the first view creation all lead into it. It chooses what is visible, handles a
 * stored invite token, rebuilds the options menu and refreshes the grids. Bus subscriptions follow
 * the lifecycle: model changes from view creation to destroy, invites and leave-or-delete messages
 * from resume to pause, with UI work from bus callbacks sent through runOnUi.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.family.FamilyInviteJoinerController;
import app.mediametadata.MediaMetadataUtils;
import app.media.plugin.MediaTypePlugin;
import app.media.plugin.MediaTypePluginRegistry;
import app.analytics.AnalyticsHolder;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;
import app.screen.ScreenView;

import analytics.monitor.AnalyticsExtras;

import eventbus.BusListener;
import eventbus.EventBus;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyHubActionHandler;
import com.gallavio.client.controller.FolderChangeListener;
import com.gallavio.client.controller.MediaPagerController;
import com.gallavio.client.controller.ScreenRegistry;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Family Android view.
 */
public class FamilySourcePagerView extends AndroidSourcePagerView implements BusListener, FolderChangeListener {

    /**
     * Inner container of the placeholder layout; it stays null until setupPlaceholder runs, so the
     * show methods check it first.
     */
    private FrameLayout placeholderContainer;
    private View rootView;
    /**
     * When true, onCreateView runs one refresh right after the view exists and then clears the
     * flag.
     */
    private boolean pendingRefresh = false;

    /**
     * Obtained in the constructor and used for source lookup and posting; separate from the
     * inherited controller field, which code here casts to MediaPagerController.
     */
    private Controller appController;

    public FamilySourcePagerView() {
        // Starting the background family load here means each new instance triggers one family
        // refresh off the UI thread.
        appController = AppInitializer.getInstanceCompat(getHostActivity()).getController();
        loadFamilyInBackground();
    }

    private boolean isFragmentVisible() {
        // All four checks must hold; onResume uses this so a hidden or detached fragment does not
        // rebuild its views.
        return isAdded() && !isHidden() && getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    private void pickItemsIfOnline(int refreshableId) {
        // Offline, the picker is not opened and only a toast shows.
        if (isOnline()) {
            startItemPicker(refreshableId);
        } else {
            showNoConnectionToast();
        }
    }

    private boolean hasFamily() {
        return FamilyHelper.getInstance().hasFamily();
    }

    private boolean hasSourcePages() {
        // Pages count as present only when the pager controller's selected index is above zero; at
        // zero the placeholder or empty state is shown instead.
        return controller.getSelectedIndex() > 0;
    }

    private ViewGroup getEmptyStateView() {
        return rootView.findViewById(R.id.family_empty_view_pager);
    }

    public static FamilySourcePagerView newInstance() {
        FamilySourcePagerView pager = new FamilySourcePagerView();
        Bundle b = new Bundle();
        // The plugin id 1024 travels as a fragment argument, so it survives the framework
        // recreating the fragment.
        b.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 1024);
        pager.setArguments(b);
        return pager;
    }

    @Override
    protected ScreenRegistry createPagerController(RefreshablePlugin refreshablePlugin, Controller controller) {
        return new MediaPagerController(refreshablePlugin, controller, this);
    }

    public boolean isSwipeable() {
        return false;
    }

    @Override
    public void onFoldersChanged() {
        // Refreshes only when the screen is out of step: pages exist while the empty view shows,
        // or no pages exist while it is hidden. The refresh is posted to the view's queue, so it
        // runs on the UI thread after the current pass.
        if (hasSourcePages() == isEmptyVisible()) {
            getView().post(() -> onDelayedRefresh());
        }
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            if (Log.isLoggable(2)) {
                Log.log("FamilySourcePagerView", "FamilyModelChange message received from AndroidFamilyView. Updating view.");
            }
            if (isHidden()) {
                // If this fragment is not visible there's no point in this update. When this fragment changes from hidden to
                // not hidden then the fragment's refreshFamilyView() should be hooked, so the view will show the family data
                // and any other UI that is needed based on the family model.
                return;
            }

            // A change in member count, say from 2 to 3, takes the refreshAndShowTips path, which
            // also moves the page and may show tips; an equal count only refreshes.
            FamilyModelChangeBusMessage familyModelChangeBusMessage = (FamilyModelChangeBusMessage) message;
            // The view is refreshed on the UI thread
            if (familyModelChangeBusMessage.getOldModel().getMembers().size()
                    == familyModelChangeBusMessage.getNewModel().getMembers().size()) {
                runOnUi(this::refreshFamilyView);
            } else {
                runOnUi(this::refreshAndShowTips);
            }
        } else if (message instanceof FamilyInvitesMessage) {
            FamilyInvitesMessage familyInvitesMessage = (FamilyInvitesMessage) message;
            // Status 0: the invites were sent
            if (familyInvitesMessage.getStatus() == 0) {
                runOnUi(() -> {
                    FamilySourcePagerView.this.showFamilyInvitesSentMessage();
                });
            }
        } else if (message instanceof FamilyLeaveOrDeleteMessage) {
            // The view is refreshed even when this fragment is not visible.
            runOnUi(this::refreshFamilyView);
        }
    }

    private void onDelayedRefresh() {
        refreshFamilyView();
    }

    /**
     * Collects the ids of every source the connector reports as paused; populateSourceSubMenu adds
     * one entry per id, so an empty result leaves the submenu empty.
     */
    private Vector<Integer> getPinnableSourceIds() {
        Vector<Integer> sids = new Vector<Integer>();
        Enumeration<RefreshablePlugin> refreshablePluginEnumeration = appController.getConnector().getAllSources();
        RefreshablePlugin refreshablePlugin;
        while (refreshablePluginEnumeration.hasMoreElements()) {
            refreshablePlugin = refreshablePluginEnumeration.nextElement();
            if (refreshablePlugin.isPaused()) {
                sids.addElement(refreshablePlugin.getId());
            }
        }
        return sids;
    }

    public void populateSourceSubMenu(MenuItem menuItem) {
        SubMenu menu = menuItem.getSubMenu();
        // clear possible old items
        menu.clear();
        Controller controller = Controller.getInstance();
        // Each entry uses the source id as its group and a menu id from menuIdForSource, so a tap
        // arrives in onOptionsItemSelected as either the files or the gallery pick.
        for (int sid : getPinnableSourceIds()) {
            RefreshablePlugin r = controller.getConnector().getSourceById(sid);
            menu.add(r.getId(), menuIdForSource(r), 0, r.getDisplayName());
        }
    }

    private static int menuIdForSource(RefreshablePlugin refreshablePlugin) {
        // 256 is the files source, any other source picks from the gallery
        return refreshablePlugin.getId() == 256 ? R.id.menuid_pick_source_files : R.id.menuid_pick_source_gallery;
    }

    /**
     * Runs on every refreshFamilyView, and only when a token is stored. On the introduction path
     * the stored token is removed first, so later refreshes do not start the flow again; once the
     * user has introduced herself, the join question shows for the token kept here.
     */
    private void processPendingInvite() {
        FamilyHelper familyHelper = FamilyHelper.getInstance();
        final String token = familyHelper.getPendingInviteToken();
        if (StringUtils.isNotEmpty(token)) {
            final IntroduceYourselfUtil introduceYourselfUtil = IntroduceYourselfUtil.create();
            if (introduceYourselfUtil.needsIntroduction()) {
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                introduceYourselfUtil.introduceWithParams((ScreenView) getActivity(), 133, () -> showInviteMessage(token), IntroduceYourselfUtil.joinFamilyParams());
            } else {
                showInviteMessage(token);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than OK, such as a cancelled picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // request code of the item picker
                case 2:
                    Bundle extras = data.getExtras();
                    long[] ids = extras.getLongArray("AndroidPickItemsFromSource_itemIds");
                    // If the picker returned no source id, 2048 is assumed, the same id the
                    // gallery menu item passes.
                    int refreshableId = data.getIntExtra("AndroidPickItemsFromSource_refreshableId", 2048);
                    RefreshablePlugin refreshablePlugin = appController.getConnector().getSourceById(refreshableId);
                    // The picked ids are turned into a Vector and handed both to the hub post and
                    // to the analytics tracking.
                    Vector<Long> itemIds = ViewUtils.toLongVector(ids);
                    FamilyHubActionHandler actionHandler = new FamilyHubActionHandler(appController);
                    actionHandler.postItemsToFamilyHub(itemIds, refreshablePlugin, (ScreenView) getHostActivity());
                    trackFamilyPost(refreshablePlugin, itemIds);
                    break;

            }
        }
    }

    private void showInviteMessage(String token) {
        ScreenView screenView = (ScreenView) getActivity();
        FamilyInviteJoinerController.newInstance(getView(), screenView).start(token);
    }

    private void showInviteError(String token) {
        ScreenView screenView = (ScreenView) getActivity();
        FamilyInviteJoinerController.newInstance(getView(), screenView).showInviteError(token);
    }

    private void showPendingInviteError(String token) {
        showInviteError(token);
    }

    private void startItemPicker(int refreshablePluginId) {
        Intent intent = new Intent(getActivity(), AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", refreshablePluginId);
        // Request code 2 is what onActivityResult matches to read the picked item ids back.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_family, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The superclass builds the base layout; the placeholder is then added into its
        // empty-state container, and the model-change subscription starts there.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        setupPlaceholder(rootView);
        if (pendingRefresh) {
            refreshFamilyView();
            pendingRefresh = false;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Model-change messages are dropped only here, matching the subscription made when the
        // view was created.
        EventBus.getInstance().unsubscribe(FamilyModelChangeBusMessage.class, this);
        EventBus.getInstance().unsubscribe(FamilyInvitesMessage.class, this);
        ((MediaPagerController) controller).unregisterMetadataListeners();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Pairs with the early return in onBusMessage: model changes skipped while hidden are
        // caught up by refreshing when the fragment shows again.
        if (!hidden) {
            refreshFamilyView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Log.isLoggable(2)) {
            Log.log("FamilySourcePagerView", " Selected menu item " + item.getTitle());
        }
        switch (item.getItemId()) {
            // The files item always picks from source 256 and the gallery item from 2048,
            // whichever source entry in the submenu was tapped.
            case R.id.menuid_pick_source_files:
                pickItemsIfOnline(256);
                return true;
            case R.id.menuid_pick_source_gallery:
                pickItemsIfOnline(2048);
                return true;
            case R.id.menuid_pin_to_family:
                // Without source pages nothing is picked, but the item is still reported as
                // handled.
                if (hasSourcePages()) {
                    pickItemsIfOnline(((MediaPagerController) controller).getPageSize(viewPager.getCurrentItem()));
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenView screenView = (ScreenView) getActivity();
        // Marks a joiner controller for this view as not ready while paused; the two subscriptions
        // made in onResume are then dropped.
        FamilyInviteJoinerController.newInstance(getView(), screenView).setReady(false);
        EventBus.getInstance().unsubscribe(FamilyInvitesMessage.class, this);
        EventBus.getInstance().unsubscribe(FamilyLeaveOrDeleteMessage.class, this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Three outcomes: a family with pages shows the pick items; a family without pages also
        // fills the pin submenu with paused sources; no family hides both items.
        if (hasFamily()) {
            if (hasSourcePages()) {
                showPickMenuItems(menu);
            } else {
                showPinMenuItems(menu);
            }
        } else {
            hideFamilyMenuItems(menu);
        }


        MenuItem miChromecastDevices = menu.findItem(R.id.media_route_menu_item_chromecast);
        //disable the chromecast button for the family view
        if (miChromecastDevices != null) {
            miChromecastDevices.setVisible(false);
        }

        // hide Connection settings
        if (menu.findItem(R.id.menuid_viewconnection) != null) {
            menu.removeItem(R.id.menuid_viewconnection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed on every resume and unsubscribed on every pause, so invite and
        // leave-or-delete messages arrive only while the fragment is resumed.
        EventBus.getInstance().subscribe(FamilyInvitesMessage.class, this);
        EventBus.getInstance().subscribe(FamilyLeaveOrDeleteMessage.class, this);

        if (FamilyHelper.getInstance().hasFamily()) {
            // The same tip is shown from refreshAndShowTips after a member count change.
            JITTipsController jitTipsController = new JITTipsController();
            jitTipsController.displayTips(getHostActivity(), JITTipsController.TipTag.FAMILY_FRAGMENT,
                    JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY);
        }

        if (isFragmentVisible()) {
            refreshFamilyView();
        }
    }

    private boolean isEmptyVisible() {
        return getEmptyStateView().getVisibility() == View.VISIBLE;
    }

    private boolean isOnline() {
        return ServiceLocator.getFeatureFlags().isConnected();
    }

    private void loadFamilyInBackground() {
        // The family refresh runs on a plain new thread; nothing here waits for it or reads its
        // result.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FamilyHelper.getInstance().refreshFamily();
            }
        });
        t.start();
    }

    private void setupPlaceholder(View rootView) {
        ViewGroup emptyStateView = rootView.findViewById(R.id.family_empty_view_pager);
        // Inflates the placeholder straight into the empty-state container, which View.inflate
        // attaches as parent, so it shows or hides with that container.
        View layout = View.inflate(getHostActivity(), R.layout.vwfamilyviewplaceholder, emptyStateView);
        placeholderContainer = layout.findViewById(R.id.familyviewplaceholder_create_family_container);
        EventBus.getInstance().subscribe(FamilyModelChangeBusMessage.class, this);
    }

    private void trackFamilyPost(RefreshablePlugin refreshablePlugin, List<Long> itemIds) {
        // Each item type is tracked only once
        List<String> existingItems = new ArrayList<String>();
        // Example: four items whose plugins give suffixes A, A, B and null yield two events, for A
        // and B; items with no matching plugin are skipped too.
        for (Long itemId : itemIds) {
            StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, refreshablePlugin.getActiveTable());
            MediaTypePlugin plugin = MediaTypePluginRegistry.findPlugin(item.getString(item.getFieldIndex("media_type")));
            if (plugin != null) {
                String typeSuffix = plugin.getTypeSuffix();
                if (typeSuffix != null && !existingItems.contains(typeSuffix)) {
                    existingItems.add(typeSuffix);
                }
            }
        }

        for (String item : existingItems) {
            // One FAMILYHUB event per distinct suffix, each carrying the family-post action and
            // the suffix as its item.
            AnalyticsExtras extras = new AnalyticsExtras();
            extras.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_POST);
            extras.putString(ExtraKey.ITEM, item);
            AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extras);
        }
    }

    private void refreshAndShowTips() {
        refreshFamilyView();
        // The current page is set from the item count after the refresh has updated the visibility.
        setCurrentPage(controller.getItemCount());
        if (FamilyHelper.getInstance().hasFamily()) {
            JITTipsController jitTipsController = new JITTipsController();
            jitTipsController.displayTips(getHostActivity(), JITTipsController.TipTag.FAMILY_FRAGMENT,
                    JITTipsController.Tip.FAMILY_FRAGMENT_POST_TO_FAMILY);
        }
    }

    /**
     * Hides the multi-select and pin items; either may be absent from the menu, hence the null
     * checks.
     */
    private void hideFamilyMenuItems(Menu menu) {
        MenuItem miMultiSelect = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem miPinToFamily = menu.findItem(R.id.menuid_pin_to_family);
        if (miPinToFamily != null) {
            miPinToFamily.setVisible(false);
        }
        if (miMultiSelect != null) {
            miMultiSelect.setVisible(false);
        }
    }

    private void showPinMenuItems(Menu menu) {
        // Makes both items visible first, then rebuilds the pin item's submenu, which
        // populateSourceSubMenu clears before filling.
        showPickMenuItems(menu);
        MenuItem miPinToFamily = menu.findItem(R.id.menuid_pin_to_family);
        if (miPinToFamily != null) {
            populateSourceSubMenu(miPinToFamily);
        }
    }

    private void showPickMenuItems(Menu menu) {
        MenuItem miMultiSelect = menu.findItem(R.id.menuid_enter_multiselect);
        MenuItem miPinToFamily = menu.findItem(R.id.menuid_pin_to_family);
        if (miPinToFamily != null) {
            miPinToFamily.setVisible(true);
        }
        if (miMultiSelect != null) {
            miMultiSelect.setVisible(true);
        }
    }

    private void showPagerContent() {
        showTabs();
        viewPager.setVisibility(View.VISIBLE);
        getEmptyStateView().setVisibility(View.GONE);
    }

    private void showEmptyPlaceholder() {
        hideTabs();
        viewPager.setVisibility(View.GONE);
        getEmptyStateView().setVisibility(View.VISIBLE);
    }

    private void showPlaceholderView() {
        // Used when a family exists without pages: the create-family container is hidden and the
        // pager, not the empty state, is shown.
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(View.GONE);
        }
        showPagerContent();
    }

    private void showPlaceholderAndEmpty() {
        // Used when there is no family: the create-family container and the empty state show, and
        // the pager and tabs are hidden.
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(View.VISIBLE);
        }
        showEmptyPlaceholder();
    }

    private void showNoConnectionToast() {
        // Posted through runOnUi, so the toast is skipped when no host activity is attached.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getHostActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showFamilyInvitesSentMessage() {
        // The message text comes from the source manager's string table by key, and the toast is
        // shown through the sync manager.
        String message = Controller.getInstance().getSourceManager()
                .getString("family_invites_sent_successful");
        Controller.getInstance().getSyncManager()
                .showToast((ScreenView) getActivity(), message);
    }

    public void runOnUi(Runnable r) {
        // With no host activity the runnable is dropped, not queued, so bus messages arriving
        // while detached leave the UI unchanged.
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(r);
        }
    }

    protected void refreshFamilyView() {
        // Pages take precedence over family state: with pages the pager shows even if hasFamily is
        // false.
        if (hasSourcePages()) {
            showPagerContent();
        } else if (hasFamily()) {
            showPlaceholderView();
        } else {
            showPlaceholderAndEmpty();
        }
        // The create-family form's Send invitations belongs in the menu only while the form shows
        // (a screen being recreated has taken the form's fragment away already).
        View inviteForm = rootView.findViewById(R.id.familyviewplaceholder_invite_fragment);
        if (inviteForm != null) {
            androidx.fragment.app.FragmentManager.findFragment(inviteForm).setMenuVisibility(!hasSourcePages() && !hasFamily());
        }
        processPendingInvite();
        Activity activity = getActivity();
        if (activity != null) {
            // Invalidating makes the system call onPrepareOptionsMenu again, so the menu items
            // follow the state chosen above.
            activity.invalidateOptionsMenu();
        }

        // Grids are refreshed last on every path, including when neither pages nor a family exist.
        controller.refreshGrids();
    }
}
