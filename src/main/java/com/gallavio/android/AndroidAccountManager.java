/*
 * Manages the app's Android system account, whose type comes from R.string.account_type.
 * addAccount first removes whatever account getAccount returns, then adds one named after the
 * normalized username and registers it with AccountRegistry. When it is given an
 * AccountAuthenticatorActivity, it also sets that activity's authenticator result. Removal blocks
 * on the AccountManager future while a static busy flag is set, and afterwards resets the sync
 * anchors of every active source. The flag is touched only through synchronized static methods, so
 * isBusy can be polled from other threads.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.util.Enumeration;

import accounts.AccountRegistry;

public class AndroidAccountManager {

    /**
     * Shared by all threads, and read and written only through the synchronized setBusy, clearBusy
     * and isBusy.
     */
    private static boolean busy = false;

    /**
     * For each active source from the plugin manager, sets config status 128, resets the sync
     * source's anchor and saves the config. The account argument is used only in the trace
     * message.
     */
    private static void resetSourceAnchors(Account account, Context context) {
        if (Log.isLoggable(3)) {
            Log.trace("AndroidAccountManager", "accountRemoved: " + account);
        }
        // Reset the anchors for all the sources
        Enumeration<AbstractSource> sources = AppInitializer
                .getInstanceCompat(context).getPluginManager().getActiveSources();
        while (sources.hasMoreElements()) {
            AbstractSource source = sources.nextElement();
            source.getConfig().setStatus(128);
            if (Log.isLoggable(2)) {
                Log.debug("AndroidAccountManager", "Reset anchors for source: " + source.getDisplayName());
            }
            source.getSyncSource().getConfig().getSyncAnchor().reset();
            source.getConfig().save();
            source.getConfig().save();
        }
    }

    /**
     * Returns the new Account object even when addAccountExplicitly returns false. In that case
     * the account is not registered and no result is set on the activity.
     */
    public static Account addAccount(
            Context context, String username, Activity accountAuthenticatorActivity) {

        // Remove the existing account
        removeExistingAccount(context);

        if (Log.isLoggable(1)) {
            Log.info("AndroidAccountManager", "Adding account explicitly");
        }

        // Add account to account manager
        String accountType = context.getString(R.string.account_type);
        String accountName = normalizeAccountName(username);

        Account account = new Account(accountName, accountType);
        AccountManager accountManager = AccountManager.get(context);
        // Adds the account with no password and no user data.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            registerAccount(account, context);
            // Only an AccountAuthenticatorActivity receives the name/type result bundle; a null or
            // other activity is skipped.
            if (accountAuthenticatorActivity != null && accountAuthenticatorActivity instanceof AccountAuthenticatorActivity) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                AccountAuthenticatorActivity activity = (AccountAuthenticatorActivity) accountAuthenticatorActivity;
                activity.setAccountAuthenticatorResult(result);
            }
        }

        return account;
    }

    private static synchronized void setBusy() {
        busy = true;
    }

    private static synchronized void clearBusy() {
        busy = false;
    }

    public static Account getAccount(Context context) {
        if (context == null) {
            return null;
        }
        AccountManager am = AccountManager.get(context);
        String type = context.getString(R.string.account_type);
        // Only the first account of the type is returned; null is returned when the context is
        // null or no account of the type exists.
        Account[] accounts = am.getAccountsByType(type);
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * When the username passes StringUtils.isValid, leading "+" and "0" characters are removed
     * repeatedly, so "+0039123" becomes "39123" and "00" becomes "". The exact string "0" is kept
     * unchanged. A null username throws NullPointerException at the equals call.
     */
    public static String normalizeAccountName(String username) {
        String accountName = username;
        if (!accountName.equals("0")) {
            if (StringUtils.isValid(username)) {
                // Strip leading "+" and "0" characters
                while (accountName.startsWith("+") || accountName.startsWith("0")) {
                    accountName = accountName.substring(1);
                }
            }
        }
        if (Log.isLoggable(1)) {
            Log.info("AndroidAccountManager", "Normalized account name: " + accountName);
        }
        return accountName;
    }

    public synchronized static boolean isBusy() {
        return busy;
    }

    private static void registerAccount(Account account, Context context) {
        AccountRegistry.register(context, account);
    }

    // Removes the account, marking the manager as busy while the removal runs
    private static void removeAccountSafely(Account account, Context context) {
        try {
            if (Log.isLoggable(1)) {
                Log.info("AndroidAccountManager", "Removing account: " + account);
            }
            setBusy();
            AccountManager am = AccountManager.get(context);
            // getResult blocks until the system finishes the removal, and the busy flag covers
            // only this wait. Anchors are reset after the flag is cleared. If anything throws, the
            // flag is cleared, the error is logged and the anchors are left as they were.
            am.removeAccount(account, null, null).getResult();
            clearBusy();
            resetSourceAnchors(account, context);
        } catch (Exception e) {
            clearBusy();
            Log.error("AndroidAccountManager", "Failed to remove account", e);
        }
    }

    /**
     * Does nothing when getAccount finds no account.
     */
    public static void removeExistingAccount(Context context) {
        Account account = getAccount(context);
        if (account != null) {
            removeAccountSafely(account, context);
        }
    }

}
