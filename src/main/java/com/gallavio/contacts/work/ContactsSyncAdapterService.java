/*
 * Gives the Android sync framework a sync adapter through a bound service. The adapter is built in
 * onCreate and does nothing when a sync runs, so the service only supplies the binder the
 * framework asks for.
 */
package com.gallavio.contacts.work;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class ContactsSyncAdapterService extends Service {


    private class SyncAdapter extends AbstractThreadedSyncAdapter {

        public SyncAdapter(Context context) {
            // The true argument is the base class's autoInitialize flag.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            // no work is done here
        }
    }

    private SyncAdapter adapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind with the standard sync adapter action gets the adapter's binder, and any
        // other action gets null; adapter is already set because Android runs onCreate before
        // onBind.
        if ("android.content.SyncAdapter".equals(intent.getAction())) {
            return adapter.getSyncAdapterBinder();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // do nothing
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }
}
