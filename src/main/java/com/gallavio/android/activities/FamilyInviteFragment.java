/*
 * Collects email addresses for a family invitation and sends them. Addresses come from the text
 * box, from an autocomplete fed by contacts, or from the system contact picker; each one is
 * validated into a set that backs the list adapter, and the retained instance keeps that set
 * across view recreation. On the OK menu item, doInvite checks connectivity and that the set is
 * not empty. If the user already has a family, the invite emails go out at once; otherwise a
 * refresh task runs behind a progress dialog and sends them only on success, or shows a snackbar
 * with retry on failure. The listener is told of success or failure, and a contacts permission
 * request may defer the picker until onRequestPermissionsResult.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsHolder;
import app.family.InviteFamilyTask;
import app.family.RefreshFamilyTask;
import app.family.TaskCallback;
import messages.MessageLookup;
import app.permissions.Permissions;
import app.platform.ServiceLocator;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.ContactUtil;
import com.gallavio.android.ContactsCursorAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The email composer view used for the family invite
 */
public class FamilyInviteFragment extends BaseFragment {

    /**
     * Told the outcome of each invite attempt; onInviteFailed receives the same message that is
     * shown in the snackbar.
     */
    public interface FamilyInviteListener {
        void onInviteFailed(String error);
        void onInviteSucceeded();
    }

    private static final String TAG_LOG = "FamilyInviteFragment";

    MessageLookup settings;
    private ListView  emailListView;
    private AutoCompleteTextView emailEditText;
    private ImageButton addButton;
    private ImageButton pickContactButton;

    // Set when a contact pick waits for the permission result
    private boolean pendingContactPick;

    /**
     * Non-null only while a dialog is showing. showProgress and dismissProgress are synchronized
     * on the fragment around it.
     */
    private ProgressDialog progressDialog;

    // Used to cache contact names
    private HashMap<String, String> displayNames;

    // Container of the email addresses to invite
    private HashSet<String> emails;

    /**
     * May be null; every notification checks it first.
     */
    private FamilyInviteListener listener;

    /**
     * Invalid text returns false and leaves the set unchanged. A valid duplicate returns true
     * without adding a second entry, because the set collapses it, but the list is still rebuilt.
     */
    private boolean addEmail(String email) {
        //validation
        if (isValidEmail(email)) {
            emails.add(email);
            refreshEmailList();
            return true;
        }
        return false;
    }

    /**
     * Used for typed addresses. Contact picks go through addEmail instead, so invalid picked
     * results get no toast.
     */
    private boolean addEmailWithFeedback(String email) {
        boolean retval = addEmail(email);
        if (!retval) {
            Toast.makeText(getHostActivity(),
                    R.string.family_invite_email_address_not_valid,
                    Toast.LENGTH_SHORT).show();
        }

        return retval;
    }

    /**
     * Empty input is ignored without a message. The box is cleared only on success, so invalid
     * text stays in place for the user to correct.
     */
    private void addTypedEmail() {
        String email = emailEditText.getText().toString();
        if (email.equals("")) {
            return;
        }
        if (addEmailWithFeedback(email)) {
            emailEditText.setText("");
        }
    }

    /**
     * Runs only when the user has no family yet. The emails are sent from onSuccess, after the
     * refresh task finishes. On error nothing is sent, and showInviteError offers a retry of the
     * whole doInvite.
     */
    private void sendInviteRequest(final String[] emails) {
        TaskCallback callback = new TaskCallback() {
            @Override
            public void onError(String message) {
                dismissProgress();
                showInviteError(message);
            }
            @Override
            public void onSuccess() {
                dismissProgress();

                sendInviteEmails(emails);
                notifyInviteSent();
            }
        };
        // The anonymous subclass changes only the task name that RefreshFamilyTask reports.
        new RefreshFamilyTask(getHostActivity(), callback) {
            @Override
            protected String getTaskName() {
                return "invitefamily";
            }
        }.execute();
    }

    /**
     * Starts the task and returns without observing its result, so the callers tell the listener
     * of success as soon as the task has started.
     */
    private void sendInviteEmails(final String[] emails) {
        //start the async task
        new InviteFamilyTask(getHostActivity()).execute(emails);
    }

    /**
     * Takes a snapshot of the set. Its order follows HashSet iteration, not the order in which
     * addresses were entered.
     */
    private String[] getEmailArray() {
        String[] emailArray = new String[emails.size()];
        emails.toArray(emailArray);

        return emailArray;
    }

    private String getDisplayName(Context context, String email) {
        String displayName = displayNames.get(email);
        if (displayName == null) {
            displayName = ContactUtil.getDisplayNameOrDefault(context, email, email);
            displayNames.put(email, displayName);
        }
        return displayName;
    }

    /**
     * Nulls the field so that a later showProgress creates a new dialog.
     */
    private synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Example flow: offline gives a toast and returns; online with an empty set gives a toast and
     * returns; online with two addresses and an existing family sends both emails and tells the
     * listener at once. A live activity and view are needed to hide the keyboard.
     */
    private void doInvite() {
        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (Log.isLoggable(2)) {
            Log.log(TAG_LOG, "Invite has been requested.");
        }
        if (!isNetworkAvailable()) {
            Toast.makeText(getHostActivity(), R.string.no_connection_toast,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] emails = getEmailArray();
        if (emails.length == 0) {
            //show a toast
            Toast.makeText(getHostActivity(),
                    R.string.family_invite_no_addresses_selected,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if( FamilyHelper.getInstance().hasFamily() ) {
            //Send the invites, return immediately
            sendInviteEmails(emails);
            notifyInviteSent();
        } else {
            showProgress();
            sendInviteRequest(emails);
        }
    }

    private boolean isNetworkAvailable() {
        return ServiceLocator.getFeatureFlags().isConnected();
    }

    /**
     * The retry action reruns doInvite from the start, including the network and empty-set checks.
     * The cast assumes the controller's sync manager is an AndroidDisplayManager.
     */
    private void showInviteError(String message) {
        String retryMessage = Controller.getInstance().getSourceManager().getMessage("retry_button");

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doInvite();
            }
        };
        ((AndroidDisplayManager)Controller.getInstance().getSyncManager()).
                showSnackbarOnView(FamilyInviteFragment.this.getView(), message, retryMessage, runnable);

        if (listener != null) {
            listener.onInviteFailed(message);
        }
    }

    private void notifyInviteSent() {
        if (listener != null) {
            listener.onInviteSucceeded();
        }
    }

    /**
     * Text still in the box is added first, so the user need not press add before OK. If that
     * address is invalid, its toast shows but the invite still proceeds with the existing set. The
     * analytics event is logged whatever doInvite does, including its early returns.
     */
    private void onInviteOk() {
        //add and send email
        addTypedEmail();
        doInvite();
        logInviteEvent();
    }

    /**
     * Request code 5 must match the case handled in onActivityResult.
     */
    private void pickContact() {
        // Pick an email address from the contacts
        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        try {
            startActivityForResult(pickIntent, 5);
        } catch (ActivityNotFoundException activityException) {
            Log.log(TAG_LOG, "Cannot open adderssbook activity.");
            Toast.makeText(getHostActivity(), R.string.cannot_open_addressbook_error_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removing an address that is not in the set leaves the set unchanged; the list is rebuilt
     * either way.
     */
    private void removeEmail(String email) {
        //remove the email from the container
        emails.remove(email);
        //refresh the email list
        refreshEmailList();
    }

    private void logInviteEvent() {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putValue(ExtraKey.ACTION, ExtraValue.FAMILY_INVITE);
        AnalyticsHolder.monitor.trackEvent(Event.FAMILYHUB, extras);
    }

    /**
     * Does nothing if a dialog is already showing, so a retry does not stack a second dialog.
     */
    private synchronized void showProgress() {
        if (progressDialog == null) {
            String message = Controller.getInstance().getSourceManager().getMessage("message_please_wait");
            progressDialog =
                    ProgressDialog.show(getHostActivity(), null, message);
        }
    }

    /**
     * With SHOW_IMPLICIT, the system decides whether the keyboard actually appears.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getHostActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Refreshes the email list ui
     * Must be called in ui thread
     */
    private void refreshEmailList() {
        // Each change replaces the old adapter with a new one built over a fresh snapshot, rather
        // than updating it in place.
        EmailListAdapter emailListAdapter = new EmailListAdapter(getHostActivity(), getEmailArray());
        emailListView.setAdapter(emailListAdapter);
    }

    private boolean isValidEmail(String email) {
        // matches requires the whole string to fit the pattern, so leading or trailing spaces make
        // an address invalid.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Response to permissions screen
     * @param requestCode
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // requestCode and grantResults are not read; the current permission state decides. If
        // permission is granted and no pick is pending, the autocomplete is rebuilt and the
        // keyboard reopened.
        if (Permissions.PermissionChecker.of(getContext()).hasContactsPermission()) {
            if(pendingContactPick == false) {
                //Refresh the auto complete on the next cycle
                updateAutoCompleteAdapter(getContext());
                //refresh the keyboard
                showKeyboard();
            }
        } else {
            // If no rationale is to be shown, we just show the keyboard again, otherwise nothing.
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) == false) {
                if (pendingContactPick == false) {
                    //refresh the keyboard
                    showKeyboard();
                }
            }
        }

        // The picker runs whether or not the permission was granted. The flag is then cleared so
        // that a later permission result does not start it again.
        if(pendingContactPick) {
            //Run the pick contact operation
            pickContact();
        }
        //clear the pending operation
        pendingContactPick = false;
    }

    public void setListener(FamilyInviteListener listener) {
        this.listener = listener;
    }

    /**
     * requestContacts returns true when it has to ask the user, and then the adapter is set to
     * null, leaving no suggestions until onRequestPermissionsResult calls this again. The old
     * CursorAdapter has its cursor swapped for null through changeCursor, which closes it. The
     * identity check keeps an adapter that is being reused from losing its own cursor.
     */
    public void updateAutoCompleteAdapter(Context context) {
        boolean blockingPermissionRequest = Permissions.PermissionRequest.of(getHostActivity()).requestContacts();
        ContactsCursorAdapter adapter = !blockingPermissionRequest ? new ContactsCursorAdapter(context, ContactUtil.searchEmails(context, null)) : null;
        Object oldAdapter = emailEditText.getAdapter();
        emailEditText.setAdapter(adapter);
        if (oldAdapter instanceof CursorAdapter && oldAdapter != adapter) {
            ((CursorAdapter) oldAdapter).changeCursor(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    Log.log(TAG_LOG, data.toString());
                    Uri emailUri = data.getData();
                    // A picked address that fails validation is dropped by addEmail without a
                    // message; only a null lookup shows the toast.
                    String email = ContactUtil.getEmailFromUri(getHostActivity(), emailUri);
                    if(email != null) {
                        addEmail(email);
                    } else {
                        Toast.makeText(getHostActivity(),
                                R.string.family_invite_issue_retrieving_email_address,
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps emails and displayNames across configuration changes. They
        // are created here rather than in onCreateView, so a rebuilt view does not reset them.
        setRetainInstance(true);

        displayNames = new HashMap<String, String>();
        emails = new HashSet<String>();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vwfamilyviewinvite,
                container, false);

        // Get ui references
        emailListView = (ListView)view.findViewById(R.id.familyinvite_emails_listview);
        addButton = (ImageButton)view.findViewById(R.id.familyinvite_add_button);
        pickContactButton = (ImageButton)view.findViewById(R.id.familyinvite_pick_from_addressbook);
        emailEditText = (AutoCompleteTextView)view.findViewById(R.id.familyinviteedittext);

        //set listeners for user interaction
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTypedEmail();
            }
        });

        pickContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission request has to ask the user, the pick is deferred through
                // pendingContactPick and run from onRequestPermissionsResult.
                boolean blockingPermissionRequest = Permissions.PermissionRequest.of(getHostActivity()).requestContacts();
                if (!blockingPermissionRequest) {
                    pickContact();
                } else {
                    // The pick contact will start after the permissions response
                    pendingContactPick = true;
                }
            }
        });

        // AutoCompleteTextView writes the chosen suggestion into the box before calling this
        // listener, so addTypedEmail reads the completed address.
        emailEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addTypedEmail();
            }
        });

        // Runs both on gaining and on losing focus, because hasFocus is not checked. Each call
        // goes through requestContacts again.
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateAutoCompleteAdapter(getHostActivity());
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; other IME actions return false and fall
                // through to default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    addTypedEmail();
                    handled = true;
                }

                return handled;
            }
        });
        settings = Controller.getInstance().getSourceManager();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_invite_ok:
                onInviteOk();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        // Rebuilds the list from the retained set, so entered addresses reappear in a recreated
        // view.
        super.onStart();
        // Set data for the list
        refreshEmailList();
    }

    /**
     * Email entry inner class
     */
    private class EmailListAdapter extends ArrayAdapter<String> {
        /**
         * Each row shows the cached display name for its address and a remove button for it.
         */
        public EmailListAdapter(Context context, String[] data) {
            super(context, R.layout.vwfamilyinvite_email_view, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                // Inflated with no parent, so layout params declared on the row's root in XML are
                // not applied.
                convertView =
                    LayoutInflater.from(getHostActivity()).
                            inflate(R.layout.vwfamilyinvite_email_view, null);
            }

            String email = getItem(position);
            if (email != null) {
                //email
                TextView emailTextView=
                    (TextView)convertView.findViewById(R.id.vwfamilyinvite_email_textview);
                ImageButton removeButton =
                        (ImageButton)convertView.findViewById(R.id.vwfamilyinvite_email_remove);

                //set values
                emailTextView.setText(getDisplayName(convertView.getContext(), email));

                //listeners
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A reused row gets a new listener on every bind, so the button always
                        // removes the address the row currently shows.
                        removeEmail(email);
                    }
                });

            }
            return convertView;
        }

    }

}
