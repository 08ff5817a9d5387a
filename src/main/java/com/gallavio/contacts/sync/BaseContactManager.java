package com.gallavio.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import app.sync.config.AccountSettings;
import app.sync.config.SyncSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts (Android's ContactsContract provider) as a sync source: subclasses pick
 * the raw contacts to sync; this reads each one's data rows and writes new contacts in batches.
 */
public abstract class BaseContactManager implements SyncSource<ContactItem> {

    /** Raw contacts, where contacts are added and deleted. */
    protected static final Uri CONTENT_URI = RawContacts.CONTENT_URI;

    protected final ContentResolver contentResolver;
    protected final AccountSettings accountSettings;
    protected final SyncSettings syncSettings;

    /** The cached number of contacts, Integer.MIN_VALUE while none is cached. */
    protected int itemCount = Integer.MIN_VALUE;

    /** The pending batch; lastIndex is the position of the last raw contact insert in it. */
    protected final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    protected int lastIndex = -1;
    protected final List<Integer> indexes = new ArrayList<>();

    protected BaseContactManager(Context context, AccountSettings accountSettings, SyncSettings syncSettings) {
        this.contentResolver = context.getContentResolver();
        this.accountSettings = accountSettings;
        this.syncSettings = syncSettings;
    }

    /** The raw contact ids (first column) of the contacts to sync. */
    protected abstract Cursor getContactIds();

    public abstract void deleteAll() throws IOException;

    public abstract String getAccountName();

    public abstract String getAccountType();

    public abstract int getItemCount() throws IOException;

    public abstract String addItem(ContactItem contactItem) throws IOException;

    @Override
    public int getItemsCount() throws IOException {
        return getItemCount();
    }

    /** The keys (raw contact ids) of the contacts to sync. */
    public List<String> getAllItemsKeys() {
        List<String> keys = new ArrayList<>();
        try (Cursor ids = getContactIds()) {
            while (ids != null && ids.moveToNext()) {
                keys.add(ids.getString(0));
            }
        }
        return keys;
    }

    /** The contact with the given key, with its data rows. */
    public ContactItem getItem(String key) {
        ContactItem item = new ContactItem(key);
        try (Cursor rows = contentResolver.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1},
                Data.RAW_CONTACT_ID + "=?", new String[]{key}, null)) {
            while (rows != null && rows.moveToNext()) {
                item.addField(rows.getString(0), rows.getString(1));
            }
        }
        return item;
    }

    /** The uri as the sync adapter writes it, so the provider doesn't mark the rows dirty. */
    protected Uri buildUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Adds the inserts of the item's data rows to the batch, for the raw contact with the given id,
     * or with a null id for the raw contact inserted at lastIndex in the same batch.
     */
    protected void processItem(ContactItem contactItem, Long rawContactId, List<ContentProviderOperation> ops) {
        for (String[] field : contactItem.getFields()) {
            ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(buildUri(Data.CONTENT_URI))
                    .withValue(Data.MIMETYPE, field[0])
                    .withValue(Data.DATA1, field[1]);
            if (rawContactId == null) {
                insert.withValueBackReference(Data.RAW_CONTACT_ID, lastIndex);
            } else {
                insert.withValue(Data.RAW_CONTACT_ID, rawContactId);
            }
            ops.add(insert.build());
        }
    }

    /** Applies the pending batch to the provider and starts a new one. */
    protected void flushBatch() throws IOException {
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            throw new IOException("Cannot save contacts", e);
        } finally {
            operations.clear();
            indexes.clear();
        }
    }
}
