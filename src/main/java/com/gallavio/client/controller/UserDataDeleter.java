/*
 * Wipes the user data held locally, using the controller given at construction and its connector.
 * resetUserData resets the store and clears the service cache, the labels, the notifier, the cache
 * and the string helper. It also stores a one-byte picture and resets the quota and the sync
 * anchor.
 */
package com.gallavio.client.controller;

import app.sync.refresh.SourceRegistry;

import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

import java.util.Arrays;

public class UserDataDeleter {

    private Controller controller;
    private SourceRegistry store;

    public UserDataDeleter(Controller controller) {
        this.controller = controller;
        this.store = controller.getConnector();
    }

    public void resetUserData() {
        if (Log.isLoggable(3)) {
            Log.debug("UserDataDeleter", "resetUserData");
        }

        store.reset();

        controller.getServices().clearCache();

        // The picture becomes a one-byte array holding 1, and configuration listeners are notified
        // after that change.
        byte[] nullPicture = new byte[1];
        Arrays.fill(nullPicture, (byte) 1);
        controller.getConfiguration().setUserPicture(nullPicture);

        controller.getConfiguration().notifyConfigurationChanged();

        new AccountQuotaHandler(controller.getConfiguration()).clearQuota();

        new Labels().resetLabels();

        Controller.getInstance().getSourceHolder().resetSyncAnchor();
        controller.getNotifier().clear();

        controller.getCache().evictAll();

        controller.getStringHelper().clear();
    }
}
