/*
 * Looks up an Android Account for sync, either the default one or one by name.
 */
package app.sync.config;

import android.accounts.Account;
import android.content.Context;

public interface AccountProvider {
    Account getDefaultAccount(Context context);
    Account getAccountByName(Context context, String accountName);
}
