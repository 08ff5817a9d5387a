/*
 * Deletes, in one provider call, every native raw contact whose account type matches the account
 * type in the sync settings. The delete is made as a sync adapter. If no account type is set,
 * reset returns early. A negative delete count is turned into an IOException.
 */
package com.gallavio.contacts.sync;

import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import app.sync.config.AccountSettings;
import app.sync.config.SyncSettings;

import com.gallavio.util.LogUtils;

import java.io.IOException;

/**
 * Resets the PIM (contacts) data of the synced account: deletes the native raw contacts of the
 * account type that NativeContactManager syncs, as its deleteAll() does.
 */
public class PimDataResetter {

    private static final String TAG_LOG = "PimDataResetter";

    private final Context context;
    private final AccountSettings accountSettings;
    private final SyncSettings syncSettings;

    public PimDataResetter(Context context, AccountSettings accountSettings, SyncSettings syncSettings) {
        this.context = context;
        this.accountSettings = accountSettings;
        this.syncSettings = syncSettings;
    }

    public void reset() throws IOException {
        String accountType = syncSettings.getAccountType();
        // With no account type there is nothing to match, so no delete is made.
        if (accountType == null) {
            return;
        }
        // The caller-is-sync-adapter flag makes the provider remove the rows outright, instead of
        // only flagging them as deleted for a later sync.
        int numDeleted = context.getContentResolver().delete(
                RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                RawContacts.ACCOUNT_TYPE + "=?", new String[]{accountType});
        LogUtils.info(TAG_LOG, "Deleted contacts count: " + numDeleted);
        if (numDeleted < 0) {
            throw new IOException("Cannot delete contacts");
        }
    }
}
