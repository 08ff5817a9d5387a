/*
 * Puts two child fragments on one scrolling account screen: a profile picture chooser and a
 * personal-info editor with email validation. The children are created on first launch and found
 * again by container id when the screen is restored. Activity results and menu visibility pass
 * down to both children. The options menu also offers logout. The logout path runs from the menu
 * item to an analytics event, then a confirmation dialog, and on confirm performs the logout,
 * disconnects cast and broadcasts an account change.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsHolder;
import app.screen.ScreenView;

import eventbus.EventBus;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.BaseFragment;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

/**
 * Implements a fragment on the Account screen
 */
public class AccountPersonalInfoFragment extends BaseFragment {

    /**
     * Assigned in onCreateView, so null before the view exists; the methods that read these fields
     * without a null check rely on that having happened.
     */
    private ChooseProfilePictureFragment profilePictureFragment;
    private EditPersonalInfoWithEmailValidationFragment personalInfoFragment;

    public AccountPersonalInfoFragment() {
    }

    /**
     * Logs out through the monitor, then posts a cast disconnect on the event bus, then broadcasts
     * the account change so listeners outside this fragment can react.
     */
    private void performLogout() {
        Controller.getInstance().getMonitor().logout();
        EventBus.getInstance().post(new Cast.DisconnectCastMessage());
        sendAccountChangeBroadcast();
    }

    /**
     * Needs the fragment to be attached, since the broadcast is sent through the host activity.
     */
    private void sendAccountChangeBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        getHostActivity().sendBroadcast(intent);
    }

    /**
     * Cancel callback for the logout dialog: declining simply closes it without any other effect.
     */
    private static void noOp() {
    }

    /**
     * The confirm action is performLogout, so nothing is logged out until the user accepts the
     * localized "dialog_logout" message.
     */
    private void confirmLogout() {
        String confirmDialogText = Controller.getInstance().getSourceManager().getMessage("dialog_logout");
        Controller.getInstance().getSyncManager().showTimedDialog(
                (ScreenView) getHostActivity(),
                confirmDialogText,
                this::performLogout,
                AccountPersonalInfoFragment::noOp,
                0L);
    }

    /**
     * Returns false before onCreateView has created the editor child, and otherwise whatever the
     * editor reports about unsaved changes.
     */
    public boolean isInfoEditing() {
        return personalInfoFragment != null &&
                personalInfoFragment.hasPendingChanges();
    }

    /**
     * Both children receive every result unfiltered; the fields are dereferenced directly, so this
     * must not be reached before onCreateView has assigned them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        profilePictureFragment.onActivityResult(requestCode, resultCode, data);
        personalInfoFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both menu resources are added to the same menu, so their items appear together.
        inflater.inflate(R.menu.menu_account_personal_info, menu);
        inflater.inflate(R.menu.menu_account_edit_personal_info, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraaccounteditpersonalinfo, container, false);
        // A null state means a fresh creation, so the children are added here. After recreation
        // the child fragment manager has already restored them, and adding new ones would
        // duplicate them, so they are looked up by container id instead.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            profilePictureFragment = new ChooseProfilePictureFragment();
            personalInfoFragment = new EditPersonalInfoWithEmailValidationFragment();

            transaction.replace(R.id.fragment_edit_profile_picture, profilePictureFragment);
            transaction.replace(R.id.fragment_edit_profile_info, personalInfoFragment);

            transaction.commit();
        } else {
            profilePictureFragment = (ChooseProfilePictureFragment) getChildFragmentManager()
                    .findFragmentById(R.id.fragment_edit_profile_picture);
            personalInfoFragment = (EditPersonalInfoWithEmailValidationFragment) getChildFragmentManager()
                    .findFragmentById(R.id.fragment_edit_profile_info);
        }
        // The cast requires the layout root to be a ScrollView.
        ScrollView scrollView = (ScrollView) view;
        // Scrolls to the top after the first layout pass and then unregisters itself, so later
        // layouts do not keep jumping the view back up.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the logout item is consumed (true); any other item returns false so other handlers
        // may process it.
        if (item.getItemId() == R.id.menu_account_profile_logout) {
            AnalyticsHolder.monitor.trackEvent(Event.LOGOUT_FROM_USER, null);
            confirmLogout();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Keeps the children's menu visibility in step with this fragment. The null checks cover calls
     * that come before onCreateView has created them.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (profilePictureFragment != null) {
            profilePictureFragment.setMenuVisibility(menuVisible);
        }
        if (personalInfoFragment != null) {
            personalInfoFragment.setMenuVisibility(menuVisible);
        }
    }
}
