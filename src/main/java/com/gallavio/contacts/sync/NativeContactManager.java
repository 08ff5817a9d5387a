package com.gallavio.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import app.sync.config.AccountSettings;
import app.sync.config.SyncRegistry;
import app.sync.config.SyncSettings;

import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages native contacts for one account, held as account[0] for the name and account[1] for the
 * type.
 */
public class NativeContactManager extends BaseContactManager {

    private static final String TAG_LOG = "GallavioNativeContactManager";

    /**
     * Both entries stay null until loadAccount or ensureAccount fills them; getAccountName and
     * getAccountType read them directly.
     */
    private String[] account = new String[2];
    private Context context = null;

    public NativeContactManager(Context context,
            AccountSettings accountSettings, SyncSettings syncSettings) {
        super(context, accountSettings, syncSettings);
        this.context = context;
        account[0] = account[1] = null;
        // The account is preloaded only under auto sync. Otherwise it stays null and is chosen
        // later by ensureAccount.
        loadAccount();
    }

    /**
     * Delete contacts by the name passed as parameter
     *
     * @param contactName the contacts name to delete
     */
    private void deleteContactsByName(String contactName) {

        Cursor allContacts = null;
        try {

            StringBuffer where = new StringBuffer();
            where.append(ContactsContract.Contacts.DISPLAY_NAME).append(" LIKE '")
                    .append(contactName).append("'");

            allContacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    null,
                    where.toString(), null, null);

            // Deleting through the lookup URI removes the whole aggregate contact, including all
            // its raw contacts.
            while (allContacts != null && allContacts.moveToNext()) {

                String lookupKey = allContacts
                        .getString(allContacts
                                .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        lookupKey);
                contentResolver.delete(uri, null, null);
            }

        } finally {
            // The close sits in finally so a failing delete cannot leak the cursor.
            if (allContacts != null && !allContacts.isClosed()) {
                allContacts.close();
            }
        }
    }

    private List<Account> getAccounts2() {

        List<Account> accountList =
                new ArrayList<Account>();
        Account[] accounts =
                AccountManager.get(context).getAccounts();

        Collections.addAll(accountList, accounts);

        return accountList;

    }

    /**
     * Creates a dummy contact without account type or account name.
     *
     * @param displayName the display name of the dummy contact
     */
    private void createDummyContact(String displayName) {

        ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();

        // A null account name and type make this a local raw contact that is not bound to any
        // account.
        operations.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        // Back reference 0 points at the raw contact insert, so that insert must stay first in
        // this batch.
        operations
                .add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                0)
                        .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                displayName).build());

        try {
            // Failures are only logged. The caller still runs chooseAccount again, which may still
            // find no account.
            contentResolver.applyBatch(ContactsContract.AUTHORITY,
                    operations);
        } catch (Exception e) {
            LogUtils.error(TAG_LOG,
                    "Error inserting contact "
                            + "without accounttype ", e);
        }

    }

    /**
     * Load the stored account
     */
    private void loadAccount() {

        if (syncSettings.isNativeAddressbookSet()) {
            account[0] = syncSettings.getAccountName();
            account[1] = syncSettings.getAccountType();
        }
    }

    /**
     * Drops every account in accountList from counters, then returns the same map. An empty list
     * leaves the map unchanged.
     */
    private HashMap<Account, Integer> removeKnownAccounts(
            HashMap<Account, Integer> counters,
            List<Account> accountList) {

        if (!accountList.isEmpty()) {
            for (Account account : accountList) {
                if (!counters.containsKey(account)) {
                    continue;
                }
                counters.remove(account);
            }
        }
        return counters;
    }

    /**
     * Get all contacts to synchronize.
     *
     * @return The cursor for all contacts
     */
    @Override
    protected Cursor getContactIds() {

        final String[] ID_PROJECTION = {
            RawContacts._ID
        };

        StringBuffer where = new StringBuffer();
        String[] whereArgs = null;

        // With no account name, an empty cursor with the same projection is returned, so callers
        // see a count of 0.
        if (getAccountName() == null) {
            return new MatrixCursor(ID_PROJECTION);
        }

        /*
         * Select only the not deleted ones from the current account
         */
        if (getAccountName() != null || getAccountType() != null) {
            where.append(RawContacts.ACCOUNT_NAME)
                    .append("=?")
                    .append(" AND ")
                    .append(RawContacts.ACCOUNT_TYPE)
                    .append("=?")
                    .append(" AND ")
                    .append(RawContacts.DELETED)
                    .append("<>1");
            whereArgs = new String[]{
                String.valueOf(getAccountName()),
                String.valueOf(getAccountType())
            };
        } else {
            ensureAccount();
        }

        /*
         * query the RawContacts table for all contacts in the current account.
         */
        return contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                ID_PROJECTION,
                where.toString(),
                whereArgs, null);
    }

    /**
     * Select an Account to use for SyncAdapter.
     *
     * @return account name and type, both null if no account matches
     */
    public String[] chooseAccount() {
        // Both entries stay null unless some account's type is in the accepted list.
        String[] result = new String[]{null, null};
        /**
         * Prepare a list of the accepted contact account types.
         */
        List<String> accountTypes = new ArrayList<String>();
        // These names are compared against Account.type in matchAccount, not against account
        // names.
        Collections.addAll(accountTypes, accountSettings.getNativeAddressbookAccountTypes());

        /**
         * 1. Check the accounts known to the AccountManager.
         *
         * Return the first one whose type matches
         */
        HashMap<Account, Integer> counters = new HashMap<Account, Integer>();

        List<Account> fullAccounts = getAccounts2();

        if (!fullAccounts.isEmpty()) {
            for (Account account : fullAccounts) {
                // The first AccountManager account with an accepted type wins. Each non-matching
                // one is recorded with a count of 0.
                result = matchAccount(accountTypes, account);
                if (result[0] != null && result[1] != null) {
                    // get out immediately is good enough
                    return result;
                } else {
                    counters.put(account, 0);
                }
            }
        }

        /**
         * Count the RawContacts per account
         */
        counters = countRawContactsPerAccount(counters);

        /**
         * Remove the already checked ones
         */
        counters = removeKnownAccounts(counters, fullAccounts);

        /**
         * Accounts found only in the RawContacts are matched against our contact account types
         */
        for (Map.Entry<Account, Integer> account : counters.entrySet()) {
            // These accounts appear only on raw contacts. HashMap order decides which match is
            // returned when several qualify.
            result = matchAccount(accountTypes, account.getKey());
            if (result[0] != null && result[1] != null) {
                // get out immediately is good enough
                return result;
            }
        }

        // Reaching here means no account matched, so both entries are null.
        return result;
    }

    /**
     * Count all RawContacts per account name and type and store that in a map
     *
     * @param counters the map to add the counts to
     * @return the given map with the updated counts
     */
    public HashMap<Account, Integer> countRawContactsPerAccount(HashMap<Account, Integer> counters) {
        // Counts only rows that have both a name and a type, so local raw contacts with a null
        // account are not counted.
        Cursor cursor = null;
        try {

            String[] PROJECTION = new String[]{
                RawContacts.ACCOUNT_TYPE,
                RawContacts.ACCOUNT_NAME
            };

            cursor = context.getContentResolver().query(
                    RawContacts.CONTENT_URI, PROJECTION, null, null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String ac = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
                    String at = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                    if (ac != null && at != null) {
                        // Account equality uses both name and type, so all rows of one pair add to
                        // a single key.
                        Account rawAcct = new Account(ac, at);
                        if (!counters.containsKey(rawAcct)) {
                            counters.put(rawAcct, 0);
                        }
                        // For example, an account already seeded with 0 and seen on three rows
                        // ends with a count of 3.
                        counters.put(rawAcct, counters.get(rawAcct) + 1);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return counters;
    }

    /**
     * Only the type is checked against the filter; the name is copied into the result unchanged. A
     * new array is returned on every call.
     */
    protected String[] matchAccount(List<String> filter, Account checkMe) {
        String[] result = new String[]{null, null};
        // we care only about the account type
        if (filter.contains(checkMe.type)) {
            result = new String[]{"", ""};
            result[0] = checkMe.name;
            result[1] = checkMe.type;
        }
        return result;
    }

    /**
     * True when at least one raw contact has an account type equal to the registry tag. Any error
     * is logged and yields false.
     */
    public boolean hasOmhContacts() {
        Cursor cursor = null;
        final String[] COLS = new String[]{
            RawContacts.ACCOUNT_TYPE
        };
        boolean result = false;
        try {
            cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                    COLS, RawContacts.ACCOUNT_TYPE + "='" + SyncRegistry.getInstance().getAccountType() + "'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }

        } catch (Exception e) {
            LogUtils.error(TAG_LOG,
                    "Error checking number of omh contacts  ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Ensures that an account exists to be used for the sync adapter.
     * <p/>
     * If the current account is null, then <code>chooseAccount</code>
     * is called to choose the account to be used; if none is found a dummy
     * contact is created temporarily and the choice is repeated
     */
    public void ensureAccount() {

        // Runs only when either half is missing, so a complete account is never replaced.
        if ((account[0] == null) || (account[1] == null)) {
            try {
                account = chooseAccount();

                if (LogUtils.isLoggable(3)) {
                    if (account[0] != null && account[1] != null) {
                        LogUtils.debug(TAG_LOG, "c "
                                + account[1]);
                    }
                }

                if (account[0] != null && account[1] != null) {
                    // Returning here still runs the finally block, so deleteContactsByName
                    // executes even when no dummy was created.
                    return;
                }

                //
                // We get here if no account is available
                // Create a dummy contact with a magic display name
                //
                String magicDisplayName = "abc123$FunUser$321cba";
                // The dummy is inserted before the second chooseAccount. The finally block removes
                // it by the same display name.
                createDummyContact(magicDisplayName);
                //
                // Now we have at least the dummy contact hopefully.
                //
                account = chooseAccount();

                if (LogUtils.isLoggable(3)) {
                    if (account[0] != null && account[1] != null) {
                        LogUtils.debug(TAG_LOG, "Using Account type: "
                                + account[1]);
                    }
                }

            } finally {

                // Anyway in the end we always delete the created dummy contact
                deleteContactsByName("abc123$FunUser$321cba");

            }
        }
    }

    /**
     * Delete all contacts of the current account type.
     *
     * @throws IOException if the contacts cannot be deleted
     */
    @Override
    public void deleteAll() throws IOException {

        if (LogUtils.isLoggable(3)) {
            LogUtils.debug(TAG_LOG, "Deleting all contacts");
        }

        int numDeleted = 0;
        Uri contacts = buildUri(CONTENT_URI);

        // Without an account type nothing is deleted, the count stays 0 and no exception is
        // thrown.
        if (getAccountType() != null) {
            numDeleted = contentResolver.delete(contacts,
                    RawContacts.ACCOUNT_TYPE + "=?", new String[]{getAccountType()});
        }

        if (LogUtils.isLoggable(2)) {
            LogUtils.info(TAG_LOG, "Deleted contacts count: " + numDeleted);
        }

        // Only a negative count raises IOException; deleting zero rows is accepted.
        if (numDeleted < 0) {
            LogUtils.warn(TAG_LOG, "Cannot delete all contacts");
            throw new IOException("Cannot delete contacts");
        }
    }

    /**
     * Return the current account name
     */
    @Override
    public String getAccountName() {
        return account[0];
    }

    /**
     * Return the current account type
     */
    @Override
    public String getAccountType() {
        return account[1];
    }

    /**
     * Returns the number of contacts in the current account, or the
     * cached count if one is set.
     *
     * @return The number of items.
     *
     * @throws java.io.IOException if an error occurs.
     */
    @Override
    public int getItemCount() throws IOException {
        // Integer.MIN_VALUE means no cached count. Any other value, 0 included, is returned
        // without querying.
        if (Integer.MIN_VALUE != itemCount) {
            return itemCount;
        }

        Cursor ids = getContactIds();

        try {
            return ids.getCount();
        } catch (Exception e) {
            LogUtils.error(TAG_LOG, "Cannot get all items keys: ", e);
            throw new IOException("Cannot get all items keys");
        } finally {
            // The cursor is closed on both success and failure.
            ids.close();
        }
    }

    /**
     * Adds a raw contact insert operation for the item to the current batch
     * and processes the item's data. The batch is flushed first when it is
     * full.
     *
     * @param contactItem the ContactItem item to add.
     * @return always null.
     * @throws java.io.IOException if an error occurs.
     */
    @Override
    public String addItem(ContactItem contactItem) throws IOException {

        if (LogUtils.isLoggable(3)) {
            LogUtils.debug(TAG_LOG, "Saving contact");
        }

        // Flush the pending operations when the batch is full
        if (operations.size() >= 419) {
            // The flush happens before this item's rows are added, so its raw contact insert and
            // the data rows that refer back to it go into the same batch.
            flushBatch();
        }

        Uri rawContactUri = buildUri(CONTENT_URI);

        // ensureAccount runs only when both halves are null.
        if ((account[0] == null) && (account[1] == null)) {
            ensureAccount();
        }

        if (LogUtils.isLoggable(3)) {
            LogUtils.debug(TAG_LOG, "Using Account: " + account[0] + ":"
                    + account[1]);
        }

        ContentProviderOperation op = ContentProviderOperation.newInsert(
                rawContactUri).withValue(RawContacts.ACCOUNT_NAME, account[0])
                .withValue(RawContacts.ACCOUNT_TYPE, account[1]).build();

        operations.add(op);

        //
        // Here we store the index of the RawContact in the current batch used to reference the Fk in other rows
        //
        lastIndex = operations.size() - 1;
        // indexes keeps the batch position of each raw contact added since the last flush.
        indexes.add(lastIndex);

        // processItem appends the data rows after the raw contact insert; they reference it
        // through lastIndex.
        processItem(contactItem, null, operations);

        // No id can be returned here, because the raw contact exists only after the batch is
        // applied.
        return null;
    }

}
