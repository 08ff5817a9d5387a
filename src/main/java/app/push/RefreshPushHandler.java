/*
 * Push handler that, when run, asks the refresh scheduler to process an empty list of checked
 * items.
 */
package app.push;

import app.platform.ServiceLocator;

import java.util.ArrayList;

public class RefreshPushHandler implements Runnable {

    public static RefreshPushHandler create() {
        return new RefreshPushHandler();
    }

    @Override
    public void run() {
        ServiceLocator.getRefreshScheduler().onItemsChecked( new ArrayList<>() );
    }
}
