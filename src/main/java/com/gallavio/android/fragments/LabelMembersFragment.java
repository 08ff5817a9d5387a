/*
 * Lists the members of one label, chosen by the EXTRA_LABEL_ID argument. The owner can toggle
 * collaboration or remove sharing, and a guest can leave the label. A LabelMembersController
 * created in onCreateView loads the members and returns an adapter through onMembersUpdated. The
 * screen refreshes on every resume and on each profile-updated message from the global bus; the
 * subscription lasts from attach to detach. A refresh sets the collaboration switch from code, so
 * the suppressListener flag mutes the switch callback while it runs.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.gallavio.android.activities.BaseFragment;
import com.gallavio.android.adapters.FamilyMemberAdapter;
import com.gallavio.android.controller.LabelMembersController;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import app.screen.ScreenView;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

public class LabelMembersFragment extends BaseFragment implements LabelMembersController.LabelMembersHost, BusListener {

    private ListView listView;
    private RelativeLayout collaborationGroup;
    private SwitchCompat collaborationSwitch;

    private LabelMembersController labelController;

    // prevents a switch on/off in response to an onCheckedChanged emitted by code not by a user interaction
    private boolean suppressListener = false;

    private void setupController() {
        labelController = LabelMembersController.create(this, getLabelId());
    }

    /**
     * Bundle.getLong returns 0 when the key is absent, so a missing id reaches the controller as 0
     * rather than null. getArguments() must be non-null.
     */
    private Long getLabelId() {
        return getArguments().getLong("EXTRA_LABEL_ID");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This pairs with the unsubscribe in onDetach, so onMessage can fire only while the
        // fragment is attached.
        GlobalEventBus.subscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        GlobalEventBus.unsubscribe(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fralabelmembers, container, false);

        setHasOptionsMenu(true);

        listView = (ListView) v.findViewById(R.id.members_list);
        collaborationGroup = (RelativeLayout) v.findViewById(R.id.enableDisableCollaboration_group);
        collaborationSwitch = (SwitchCompat) v.findViewById(R.id.enableDisableCollaboration_switch);
        collaborationSwitch.setOnCheckedChangeListener((buttonView, checked) -> onCollaborationToggled(buttonView, checked));

        setupController();

        return v;
    }

    private void onCollaborationToggled(CompoundButton buttonView, boolean checked) {

        // abort if wasn't a user interaction
        if (suppressListener) return;

        labelController.changeCollaboration(checked);
    }

    private void navigateBackToLabel() {
        Controller.getInstance().getSyncManager().closeScreen(this.getLabelSource());
    }

    private void leaveLabel() {
        // Differs from navigateBackToLabel only in setting RESULT_OK on the hosting activity
        // before the same close call.
        getActivity().setResult(Activity.RESULT_OK);
        Controller.getInstance().getSyncManager().closeScreen(this.getLabelSource());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Owners get the owner menu. Guests get the guest menu, and its leave title is built from
        // the label's localized type through getPairMessage.
        if (labelController.isCurrentUserOwner()) {
            inflater.inflate(R.menu.menu_manage_label_owner, menu);
        } else {
            inflater.inflate(R.menu.menu_manage_label_guest, menu);

            MenuItem item = menu.findItem(R.id.menu_label_leave);
            // The null check covers a guest menu resource that has no leave item.
            if (item != null) {
                String localizedType = labelController.getLabelType2();
                item.setTitle(Controller.getInstance().getSourceManager().getPairMessage("label_view_menu_leave_joined", localizedType));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_label_leave:
                // The screen closes only when the controller runs this callback, so nothing is
                // closed if the controller never calls back.
                labelController.leaveLabel(() -> {
                    leaveLabel();
                });
                return true;
            case R.id.menu_label_remove_share:
                // Unsharing closes the screen without setting an activity result, unlike leaving.
                labelController.unshareLabel(() -> {
                    navigateBackToLabel();
                });
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public ScreenView getLabelSource() {
        // The cast requires the host activity to implement ScreenView; any other host throws
        // ClassCastException here.
        return (ScreenView) getHostActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made while the screen was hidden.
        refreshView();
    }

    private void refreshView() {

        // The flag is set before setChecked can run and is cleared in finally. This way, an
        // exception while reloading cannot leave the switch listener muted for good.
        suppressListener = true;
        try {
            getActivity().setTitle(Controller.getInstance().getSourceManager().getString("label_menu_view_members"));
            reloadLabel();
            updateCollaborationSection();
        } finally {
            suppressListener = false;
        }
    }

    private void refreshFromBus() {
        refreshView();
    }

    private void updateCollaborationSection() {

        // The section starts hidden and is shown only to the owner of a shared label. The switch
        // then mirrors isCollaborativeLabel, and because suppressListener is true,
        // changeCollaboration is not called back.
        collaborationGroup.setVisibility(View.GONE);

        if (labelController.isCurrentUserOwner() && labelController.isSharedLabel()) {
            collaborationGroup.setVisibility(View.VISIBLE);
            collaborationSwitch.setChecked(labelController.isCollaborativeLabel());
        }
    }

    private void reloadLabel() {
        labelController.loadMembers();
    }

    @Override
    public void onMessage(BusMessage message) {
        // Bus messages may arrive on any thread, and the refresh touches views, so it is moved to
        // the UI thread.
        getActivity().runOnUiThread(() -> refreshFromBus());
    }

    @Override
    public void onMembersUpdated(FamilyMemberAdapter adapter) {
        // Each update swaps in the adapter the controller supplies.
        listView.setAdapter(adapter);
    }
}
