/*
 * Adds an email-validation child fragment to the personal-info edit screen, but only when the
 * profile can be edited on the server and the server reports the email-validation feature.
 * onCreateView inflates the layout, builds a new edit controller for the profile held by the
 * Controller singleton, and embeds the child when both checks pass. The confirm menu action hides
 * the soft keyboard and then asks the controller to save, with analytics logged through the save
 * callback. hasPendingChanges reports whether the controller holds unsaved edits.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.ui.emailvalidation.EmailValidationFragment;
import com.gallavio.zefiro.R;

import app.analytics.AnalyticsHolder;
import app.wiring.AppFactory;

public class EditPersonalInfoWithEmailValidationFragment extends EditPersonalInfoFragment {

    /**
     * The passed view's id is used as the container id for the child transaction. onCreateView
     * passes its own inflated root, so the child fragment is placed inside this fragment's view.
     */
    private void addEmailValidation(View fragmentsView) {

        final EmailValidationFragment emailValidationFragment = new EmailValidationFragment();

        FragmentManager sfm = getChildFragmentManager();
        FragmentTransaction transaction = sfm.beginTransaction();
        transaction.replace(fragmentsView.getId(), emailValidationFragment);
        // commit() is asynchronous, so the child is attached when the child fragment manager next
        // runs its pending transactions, not on this line.
        transaction.commit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fraeditpersonalinfo_withemailvalidation, container, false);

        ProfileHelper profileHelper = AppFactory.createProfileHelper(v.getContext().getApplicationContext());
        // A new controller is built each time the view is created. It is bound to this fragment
        // and to the current profile.
        controller = new EditPersonalInfoController(this, profileHelper, Controller.getInstance().getProfile());

        // Both conditions are required. Because && short-circuits, the server capabilities are not
        // checked when server editing is off.
        if (controller.isServerEditable() && AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.EMAIL_VALIDATION)) {
            addEmailValidation(v);
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onOptionsItemSelected would not receive the confirm item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menuid_edit_profile_confirm:
                // The focused view may be null when nothing has focus. In that case the keyboard
                // step is skipped; otherwise its window token picks the window whose keyboard is
                // dismissed.
                View v = getActivity().getCurrentFocus();

                if (v != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // The analytics event is tracked only when the controller invokes this callback,
                // and it is tracked with no extra parameters.
                getEditPersonalInfoController().save(
                        () -> logEditAccountInfo()
                );

                return true;

            default:
                // Returning false leaves unhandled items to other menu handlers.
                return false;
        }
    }

    private static void logEditAccountInfo() {
        AnalyticsHolder.monitor.trackEvent(Event.EDIT_ACCOUNT_INFO, null);
    }

    public boolean hasPendingChanges() {
        return getEditPersonalInfoController().hasChanges();
    }
}
