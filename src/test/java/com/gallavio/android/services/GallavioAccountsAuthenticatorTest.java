/*
 * Builds the authenticator service with Robolectric and calls it through its AIDL interface the
 * way the account framework does, after granting the ACCOUNT_MANAGER permission that caller would
 * hold. Replies land in a one-slot array through the response stub, and an error reply becomes an
 * assertion failure. The test checks that binding for another action yields no binder, that
 * addAccount replies with an intent for the splash screen, and that a removal request is refused.
 */
package com.gallavio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.activities.AndroidSplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Android's account settings bind the manifest's authenticator service and call it over its binder. */
@RunWith(RobolectricTestRunner.class)
public class GallavioAccountsAuthenticatorTest {

    /**
     * A one-element array, so the anonymous callback can store a result. Each reply overwrites the
     * slot, so it is read straight after the call it answers.
     */
    private final Bundle[] reply = new Bundle[1];

    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            reply[0] = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Throwing here makes a failed request fail the test instead of leaving the previous
            // reply in the slot.
            throw new AssertionError(errorMessage);
        }
    };

    @Test
    public void addingAnAccountOpensTheAppAndSettingsCannotRemoveIt() throws Exception {
        // The caller is Android's account manager, which holds this permission.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.ACCOUNT_MANAGER");
        GallavioAccountsAuthenticator service =
                Robolectric.buildService(GallavioAccountsAuthenticator.class).create().get();
        // Only the authenticator action yields a binder; the sync-adapter action gets null.
        assertNull(service.onBind(new Intent("android.content.SyncAdapter")));
        IBinder binder = service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);

        // The null arguments are the auth token type and the required features; the options bundle
        // is empty.
        authenticator.addAccount(response, "com.gallavio.zefiro.account", null, null, new Bundle());
        Intent launch = reply[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AndroidSplashScreen.class.getName(), launch.getComponent().getClassName());

        // Removal is allowed only while the app itself removes the account (AndroidAccountManager busy).
        authenticator.getAccountRemovalAllowed(response, new Account("alice", "com.gallavio.zefiro.account"));
        assertFalse(reply[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }
}
