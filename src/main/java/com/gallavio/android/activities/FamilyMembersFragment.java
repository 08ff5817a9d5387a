/*
 * Lists the current family's members and offers the owner a delete-family action and other members
 * an exit-family action. The options menu comes from one of two MenuHandler strategies. The
 * handler is chosen again from FamilyHelper's ownership flag each time refreshMembers runs, on
 * resume or when the family model changes. Delete and exit follow the same chain: online check,
 * timed confirm dialog, then progress screen, background task and analytics event. A TaskCallback
 * then closes the progress screen, shows a toast and announces the departure. Tapping a list entry
 * asks for an introduction, whose continuation invites family members.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import app.family.DeleteFamilyTask;
import app.family.ExitFamilyTask;
import app.family.FamilyInviteTask;
import app.family.FamilyUpdateTask;
import app.family.InviteFamilyTask;
import app.family.TaskCallback;

import app.family.storage.FamilyModel;

import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;
import app.platform.ServiceLocator;
import app.screen.ScreenView;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.engine.FamilyLeaveOrDeleteMessage;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.RxUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import java.util.Vector;

import eventbus.BusListener;
import eventbus.EventBus;

public class FamilyMembersFragment extends BaseFragment implements BusListener {

    private final MenuHandler nonOwnerMenuHandler = new NonOwnerMenuHandler();
    private final MenuHandler ownerMenuHandler = new OwnerMenuHandler();
    /**
     * Stays on the non-owner handler until onCreateView asks FamilyHelper.
     */
    private MenuHandler menuHandler = nonOwnerMenuHandler;
    private ListView membersList;
    private Controller controller;
    private MessageLookup strings;
    /**
     * Integer.MIN_VALUE marks that no progress screen is open; showProgress stores the id the sync
     * manager returns and dismissProgress resets it.
     */
    private int progressId = Integer.MIN_VALUE;
    private LeaveListener leaveListener;

    /**
     * Strategy for the owner or non-owner options menu; onItemSelected returns false for items it
     * does not handle, so the fragment can pass them on.
     */
    private interface MenuHandler{
        void onCreateMenu(final Menu menu, final MenuInflater inflater);
        void onHide();
        boolean onItemSelected(MenuItem item);
    }

    private class NonOwnerMenuHandler implements MenuHandler{
        @Override
        public void onCreateMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_non_owner, menu);
        }

        @Override
        public void onHide() {
            //no action
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
            boolean handled = true;
            switch(item.getItemId()){
                case R.id.menu_exit_family:
                    onExitFamilyClicked();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    private class OwnerMenuHandler implements MenuHandler{
        @Override
        public void onCreateMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_family_show_members_owner, menu);
        }

        @Override
        public void onHide() {
            //no action
        }

        @Override
        public boolean onItemSelected(MenuItem item) {
            boolean handled = true;
            switch(item.getItemId()){
                case R.id.menu_delete_family:
                    onDeleteFamilyClicked();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    public interface LeaveListener{
        void onLeft();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    public void refreshMembers(){
        updateMenuHandler();
        loadMembers();
        // Invalidating makes the host rebuild the options menu, so onCreateOptionsMenu runs again
        // with the handler just chosen.
        getHostActivity().invalidateOptionsMenu();
    }

    @Override
    public void onBusMessage(BusMessage busMessage) {
        // Only the three message types registered in onAttach arrive here; any other message is
        // ignored.
        if (busMessage instanceof FamilyInvitesMessage) {
            FamilyInvitesMessage message = (FamilyInvitesMessage) busMessage;
            onFamilyInvitesMessage(message);
        } else if (busMessage instanceof FamilyModelChangeBusMessage) {
            onFamilyModelChanged();
        } else if (busMessage instanceof AccountSettingsScreenController.ProfileUpdatedMessage){
            onProfileUpdated();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setUserVisibleHint(true);
        // Registration here is undone in onDetach for the same three types, so bus messages reach
        // the fragment only while it is attached.
        EventBus.getInstance().register(FamilyInvitesMessage.class, this);
        EventBus.getInstance().register(FamilyModelChangeBusMessage.class, this);
        EventBus.getInstance().register(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);
        EventBus.getInstance().unregister(FamilyInvitesMessage.class, this);
        EventBus.getInstance().unregister(FamilyModelChangeBusMessage.class, this);
        EventBus.getInstance().unregister(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as progressId and the menu handler when the
        // host is recreated; the view is still rebuilt, and onCreateView rebinds membersList.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frafamilymembers, container, false);
        membersList = (ListView) view.findViewById(R.id.members_list);

        setHasOptionsMenu(true);

        controller = Controller.getInstance();
        strings = controller.getSourceManager();

        // Choosing the handler before the menu is first created makes the first inflation match
        // the user's role.
        updateMenuHandler();

        return view;
    }

    private void updateMenuHandler(){
        menuHandler = FamilyHelper.getInstance().isCurrentUserOwner() ? ownerMenuHandler : nonOwnerMenuHandler;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also picks up ownership changes made while the fragment was in
        // the background.
        refreshMembers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer can only be added here because onCreateView has already assigned membersList.
        View footer = LayoutInflater.from(membersList.getContext())
                .inflate(R.layout.vwlistfooter, membersList, false);
        membersList.addFooterView(footer);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the inflated menu lacks an item, so each lookup is guarded;
        // delete and exit are visible only while FamilyHelper reports a family.
        MenuItem pinMenuItem = menu.findItem(R.id.menuid_pin_to_family);
        if(pinMenuItem != null) {
            pinMenuItem.setVisible(false);
        }
        boolean hasFamily = FamilyHelper.getInstance().hasFamily();
        MenuItem deleteFamilyItem = menu.findItem(R.id.menu_delete_family);
        if(deleteFamilyItem != null) {
            deleteFamilyItem.setVisible(hasFamily);
        }
        MenuItem exitFamilyItem = menu.findItem(R.id.menu_exit_family);
        if(exitFamilyItem != null) {
            exitFamilyItem.setVisible(hasFamily);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menuHandler.onCreateMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the current handler does not take fall through to the base fragment.
        return menuHandler.onItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void onFamilyModelChanged() {
        // The refresh is handed to the UI thread because it touches the list and the options menu.
        getHostActivity().runOnUiThread(this::refreshMembers);
    }

    private void onFamilyInvitesMessage(FamilyInvitesMessage message) {
        // Status 1 shows the retry snackbar, status 0 leads to a no-op, and any other status is
        // ignored.
        if (message.getStatus() == 1) {
            getHostActivity().runOnUiThread(() -> showInvitesDialog(message));
        } else if (message.getStatus() == 0) {
            getHostActivity().runOnUiThread(this::onInvitesDismissed);
        }
    }

    private void showInvitesDialog(final FamilyInvitesMessage message) {
        showRetryDialog(message.getText(), message.getInvites());
    }

    private void onInvitesDismissed() {
        //no action
    }

    private void showRetryDialog(final String text, final String[] invites) {
        String buttonTitle = Controller.getInstance().getSourceManager().getString("retry_button");
        AndroidDisplayManager dm = (AndroidDisplayManager)Controller.getInstance().getSyncManager();
        // The snackbar's retry button resends the same invite array through a new
        // InviteFamilyTask.
        dm.showSnackbarOnView(membersList, text, buttonTitle, () -> sendInvites(invites));
    }

    private void onProfileUpdated() {
        // Unlike the other two bus messages, this one is not moved to the UI thread; it only
        // starts a FamilyUpdateTask with no callback.
        new FamilyUpdateTask(getHostActivity(), null).execute();
    }

    private void sendInvites(String[] invites) {
        new InviteFamilyTask(getHostActivity()).execute(invites);
    }

    private void inviteFamilyMembers(){
        // With the A2A invitation feature enabled, the invite runs as a FamilyInviteTask;
        // otherwise the invite-members screen opens instead.
        if (FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.FAMILY_VIA_A2A_INVITATION)) {
            new FamilyInviteTask((ScreenView) getHostActivity()).execute();
        } else {
            Controller.getInstance()
                    .getSyncManager()
                    .showScreenById(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID);
        }
    }

    private boolean isOnline() {
        return ServiceLocator.getFeatureFlags().isConnected();
    }

    private void loadMembers(){
        FamilyHelper helper = FamilyHelper.getInstance();

        FamilyModel model = helper.getFamilyModel();
        Vector<FamilyModel.FamilyItem> familyModel = model.getAllItems();
        if(helper.isCurrentUserOwner()){
            // For the owner, a header item goes in at index 0 of the vector from getAllItems,
            // which shifts every member down one row.
            familyModel.add(0, new FamilyModel.FamilyHeaderItem());
        }

        // membersList is null until onCreateView has run; after that, each load replaces the
        // previous adapter with a new one.
        if(membersList != null) {
            FamilyMembersAdapter adapter = new FamilyMembersAdapter(familyModel, (ScreenView) getHostActivity());
            membersList.setAdapter(adapter);

            getMenuHandler().onHide();

            // Every click from the new adapter, whatever its payload, leads to
            // requestIntroduction; errors in the click stream are only logged.
            adapter.getClicks().subscribe(
                    obj -> onIntroduceRequested(obj), RxUtils.LOG_ERROR
            );
        }

    }

    private void onIntroduceRequested(Object obj) throws Exception{
        requestIntroduction();
    }

    private MenuHandler getMenuHandler(){
        return menuHandler;
    }

    private void onFamilyLeftOrDeleted(){
        // The listener is optional; the bus message is posted either way, so other subscribers
        // learn of the departure.
        if(leaveListener != null){
            leaveListener.onLeft();
        }

        EventBus.getInstance().post(
                new FamilyLeaveOrDeleteMessage());
    }

    private static void onDeleteCancelled() {
        //no action
    }

    /**
     * On success the progress screen closes, a localized success toast shows and
     * onFamilyLeftOrDeleted runs; on error only the progress screen closes and the given message
     * is toasted.
     */
    private TaskCallback createDeleteCallback() {
        return new TaskCallback() {
            @Override
            public void onSuccess() {
                dismissProgress();

                Toast toast = Toast.makeText(getHostActivity(),
                        strings.getString("family_delete_success_message"),
                        Toast.LENGTH_SHORT);
                toast.show();

                onFamilyLeftOrDeleted();
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgress();

                Toast toast = Toast.makeText(getHostActivity(), errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
    }

    /**
     * Same shape as the delete callback, but with the exit success text.
     */
    private TaskCallback createExitCallback() {
        return new TaskCallback() {
            @Override
            public void onSuccess() {
                dismissProgress();

                Toast toast = Toast.makeText(getHostActivity(),
                        strings.getString("family_exit_success_message"),
                        Toast.LENGTH_SHORT);
                toast.show();

                onFamilyLeftOrDeleted();
            }

            @Override
            public void onError(String errorMessage) {
                dismissProgress();

                Toast toast = Toast.makeText(getHostActivity(), errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        };
    }

    private void dismissProgress() {
        // The guard makes a repeated call a no-op, and the reset stops the same id from being
        // closed twice.
        if(progressId != Integer.MIN_VALUE) {
            controller.getSyncManager().closeProgressDialog((ScreenView) getHostActivity(), progressId);
            progressId = Integer.MIN_VALUE;
        }
    }

    private void deleteFamily() {
        DeleteFamilyTask deleteFamilyTask = new DeleteFamilyTask(getHostActivity(), createDeleteCallback());
        deleteFamilyTask.execute();
    }

    private void exitFamily() {
        ExitFamilyTask exitFamilyTask = new ExitFamilyTask(getHostActivity(), createExitCallback());
        exitFamilyTask.execute();
    }

    /**
     * Offline, only a no-connection toast appears and no confirm dialog opens.
     */
    private void onDeleteFamilyClicked() {
        if (isOnline()) {
            confirmDeleteFamily();
        } else {
            Toast toast = Toast.makeText(getHostActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    private void onExitFamilyClicked() {
        if (isOnline()) {
            confirmExitFamily();
        } else {
            Toast toast = Toast.makeText(getHostActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void confirmDeleteFamily() {
        // Confirming runs performDeleteFamily and cancelling runs the empty onDeleteCancelled; the
        // final 0L is passed through as is.
        controller.getSyncManager().showTimedDialog(
                (ScreenView) getHostActivity(),
                strings.getString("family_delete_dialog_message"),
                this::performDeleteFamily,
                FamilyMembersFragment::onDeleteCancelled,
                0L);
    }

    private void performDeleteFamily(){
        // Progress is shown before the task starts, so the callback's dismissProgress finds a
        // stored id to close.
        showDeleteProgress();
        deleteFamily();
        AnalyticsExtras extra = new AnalyticsExtras();
        extra.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_DELETE);
        AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extra);
    }

    private void showDeleteProgress() {
        showProgress(strings.getString("family_delete_progress_message"));
    }

    private void confirmExitFamily() {
        // Confirming runs performExitFamily and cancelling does nothing, mirroring the delete
        // dialog.
        controller.getSyncManager().showTimedDialog(
                (ScreenView) getHostActivity(),
                strings.getString("family_exit_dialog_message"),
                this::performExitFamily,
                FamilyMembersFragment::onExitCancelled,
                0L);
    }

    private void performExitFamily() {
        showExitProgress();
        exitFamily();
        AnalyticsExtras extra = new AnalyticsExtras();
        extra.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_LEAVE);
        AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extra);
    }

    private void showExitProgress() {
        showProgress(strings.getString("family_exit_progress_message"));
    }

    private static void onExitCancelled() {
        //no action
    }

    private void showProgress(String message) {
        // The stored id is what dismissProgress later hands to closeProgressDialog.
        progressId = controller.getSyncManager().showProgressScreen(getHostActivity(), message);
    }

    private void requestIntroduction(){
        // An offline tap stops with a toast; online, IntroduceYourselfUtil gets
        // inviteFamilyMembers as its continuation, and the 131 is passed through unchanged.
        if(!isOnline()) {
            Toast toast = Toast.makeText(getHostActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        IntroduceYourselfUtil introduceYourselfUtil = IntroduceYourselfUtil.create();
        introduceYourselfUtil.introduce(
                (ScreenView) getHostActivity(),
                131,
                this::inviteFamilyMembers);
    }

}
