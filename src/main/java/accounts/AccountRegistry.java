package accounts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

/**
 * Registers the app's Android account, once it is added, as syncable for the contacts.
 */
public final class AccountRegistry {

    private AccountRegistry() {
    }

    public static void register(Context context, Account account) {
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
    }
}
