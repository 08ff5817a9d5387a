/*
 * Reads the distinct contact account types from the device's contacts provider and tracks one
 * analytics event per type. The reads and event sending run on the io scheduler. The work is
 * skipped without contacts permission, or when a stored boolean setting says it already ran. That
 * setting is saved only when the stream completes, so an error during the query leaves it unset
 * and a later call tries again. When the address book has no accounts, the stream completes with
 * no events and the setting is still saved.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import analytics.monitor.AnalyticsExtras;

import app.analytics.AnalyticsHolder;
import app.permissions.Permissions;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.util.RxUtils;

import io.reactivex.Observable;

import schedulers.AppSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Emit the user's local addressbook type if exist.
 */
public class AddressBookAnalyticsReporter {

    private final Controller controller;

    public AddressBookAnalyticsReporter(Controller controller) {
        this.controller = controller;
    }

    private AnalyticsExtras buildAnalyticsParams(String name) {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putString(ExtraKey.NAME, name);
        return extras;
    }

    /**
     * Reads the account types from the current user local addressbook.
     * Uses Android's {@link ContactsContract.RawContacts} provider to read the information
     * and collects the distinct types in a list.
     */
    private List<String> readAccountTypes(Context context) {
        final String FIELD = ContactsContract.RawContacts.ACCOUNT_TYPE;

        List<String> foundTypes = new ArrayList<>();
        Cursor   cursor = null;

        try {
            String[] projection = new String[]{FIELD};
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, null,null, null);
            // moveToFirst returns false on an empty cursor, so an empty address book yields an
            // empty list.
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    String accountType = cursor.getString(cursor.getColumnIndex(FIELD));
                    // Null types are skipped. Duplicates are filtered with a linear contains,
                    // which keeps the first-seen order.
                    if ((accountType != null) && !foundTypes.contains(accountType)) {
                        foundTypes.add(accountType);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Runs even when the query or a read throws, so the cursor is closed on every path.
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return foundTypes;
    }

    private boolean hasAddressBookSource(Context context) {
        Permissions.PermissionChecker checker = Permissions.PermissionChecker.of(context);
        return checker.hasContactsPermission();
    }

    private boolean wasAnalyticsSent() {
        return controller.getConfiguration().getBooleanSetting("CONF_KEY_LOCAL_ADDRESS_BOOK_ANALYTICS_SENT", false);
    }

    private List loadAccountTypes(Context context) throws Exception {
        return readAccountTypes(context);
    }

    private void sendAnalyticsEvent(AnalyticsExtras extras) {
        AnalyticsHolder.monitor.trackEvent(Event.ADDRESSBOOK_TYPE, extras);
    }

    private void markAnalyticsSent() {
        controller.getConfiguration().saveBoolean("CONF_KEY_LOCAL_ADDRESS_BOOK_ANALYTICS_SENT", true);
        controller.getConfiguration().notifyConfigurationChanged();
    }

    /**
     * Read the user's local addressbook type and report it as an event.
     */
    public void reportLocalAddressBook(Context context) {
        // Both checks run synchronously on the caller's thread, before any background work starts.
        if (!hasAddressBookSource(context)) return;
        if (this.wasAnalyticsSent()) return;

        // flatMapIterable turns the list into one emission per account type. With types "a" and
        // "b", two events are tracked, and only then does doOnComplete save the flag.
        Observable.fromCallable(() -> loadAccountTypes(context))
                .flatMapIterable(param -> param)
                .map(it -> buildAnalyticsParams((String) it))
                .doOnComplete(() -> markAnalyticsSent())
                .subscribeOn(AppSchedulers.io())
                .subscribe(it -> sendAnalyticsEvent((AnalyticsExtras) it), RxUtils.LOG_ERROR);
    }
}
