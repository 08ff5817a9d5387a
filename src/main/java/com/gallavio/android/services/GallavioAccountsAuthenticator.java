/*
 * Exposes an account authenticator to the system's AccountManager through a bound service. onBind
 * hands out the binder of one lazily built AccountAuthenticatorImpl, and only for the
 * authenticator action. The inner authenticator answers addAccount with this app's launch intent,
 * so adding an account opens the app. Removal requests get the value of
 * AndroidAccountManager.isBusy() as their boolean result, and every other operation only logs and
 * returns null. Building the authenticator stores the context in the outer context field, which
 * addAccount later reads.
 */
package com.gallavio.android.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.util.Log;

/**
 * A bound {@link Service} that instantiates a {@link AbstractAccountAuthenticator}. An instance of
 * AccountAuthenticatorImpl is returned by {@link #onBind} when it is called by the system.
 */
public class GallavioAccountsAuthenticator extends Service {

    /**
     * Tag passed to every Log call in this class, including those in the inner authenticator.
     */
    private static final String TAG = "GallavioAccountsAuthenticator";

    /**
     * Instance field that stores the authenticator object
     */
    private AccountAuthenticatorImpl authenticator;

    /**
     * Null until the first AccountAuthenticatorImpl is constructed, which sets it to this service;
     * addAccount reads it to get the package name.
     */
    private Context context;

    /**
     * 	Instantiate the AccountAuthenticator object
     */

    private AccountAuthenticatorImpl getAuthenticator() {
        // Built once per service instance, so every later bind returns the binder of the same
        // authenticator.
        if(authenticator == null) {
            authenticator  = new AccountAuthenticatorImpl(this);
        }
        return authenticator;
    }
    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Only the authenticator action gets the binder; any other action gets null, which gives
        // that client no interface to call.
        if(intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            return getAuthenticator().getIBinder();
        }
        return null;
    }

    /**
     * An inner (non-static) class, so it can reach the service's getPackageManager and context
     * field.
     */
    private class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

        public AccountAuthenticatorImpl(Context context) {
            super(context);
            // Writes the outer service's field rather than one of its own.
            GallavioAccountsAuthenticator.this.context = context;
        }

        /**
         * Adds an account of the specified accountType.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {

            Log.info(TAG, () -> getAddAccountMessage(accountType));
            Bundle reply = new Bundle();

            PackageManager pm = getPackageManager();

            // Asks for the launcher intent of this app's own package; getLaunchIntentForPackage
            // returns null when the package has no launchable activity, and that null is then
            // placed in the reply.
            Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());

            // A reply that holds KEY_INTENT tells AccountManager to start that intent instead of
            // creating the account here.
            reply.putParcelable(AccountManager.KEY_INTENT,launchIntent);
            return reply;
        }

        /**
         * Credential confirmation is not handled: it logs and returns null.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                         Account account, Bundle options) {
            Log.debug(TAG, () -> getConfirmCredentialsMessage());
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            Log.debug(TAG, () -> getEditPropertiesMessage());
            return null;
        }

        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account)  {
            // The busy flag is stored as KEY_BOOLEAN_RESULT, the value AccountManager reads as
            // whether the account may be removed.
            boolean isBusy = AndroidAccountManager.isBusy();
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, isBusy);
            return result;
        }

        /**
         * Token requests are not served here; the caller receives null.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response,
                                   Account account, String authTokenType, Bundle options) {
            Log.debug(TAG, () -> getAuthTokenMessage());
            return null;
        }

        /**
         * No label is provided for any token type.
         */
        @Override
        public String getAuthTokenLabel(String authTokenType) {
            Log.debug(TAG, () -> getAuthTokenLabelMessage());
            return null;
        }

        /**
         * No feature check is done; null is returned for any feature list.
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                                  Account account, String[] features) {
            Log.debug(TAG, () -> getHasFeaturesMessage());
            return null;
        }

        /**
         * Credential updates are not handled; null after a debug log.
         */
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                        Account account, String authTokenType, Bundle options) {
            Log.debug(TAG, () -> getUpdateCredentialsMessage());
            return null;
        }

        /**
         * Builds the addAccount log line, e.g. type "x" gives "Adding account of type: x".
         */
        private static String getAddAccountMessage(String accountType) {
            return "Adding account of type: " + accountType;
        }

        private static String getConfirmCredentialsMessage() {
            return "confirmCredentials";
        }

        private static String getEditPropertiesMessage() {
            return "editProperties";
        }

        private static String getAuthTokenMessage() {
            return "getAuthToken";
        }

        private static String getAuthTokenLabelMessage() {
            return "getAuthTokenLabel";
        }

        private static String getHasFeaturesMessage() {
            return "hasFeatures";
        }

        private static String getUpdateCredentialsMessage() {
            return "updateCredentials";
        }
    }
}
