/*
 * Push handler for subscription changes: run logs a debug message and passes the refresh scheduler
 * a new list holding 2048, 512 and 256, in that order.
 */
package app.push;

import app.platform.ServiceLocator;

import com.gallavio.util.LogUtils;

import java.util.ArrayList;

public class SubscriptionPushHandler implements Runnable {
    public static SubscriptionPushHandler create() {

        return new SubscriptionPushHandler();
    }

    @Override
    public void run() {
        LogUtils.debug( "SubscriptionPushHandler", () -> startMessage() );
        final ArrayList<Integer> layoutFlags = new ArrayList<>();
        layoutFlags.add( 2048 );
        layoutFlags.add( 512 );
        layoutFlags.add( 256 );
        // A fresh list is built on each run, so no state is shared between runs.
        ServiceLocator.getRefreshScheduler().onItemsChecked( layoutFlags );
    }

    private static String startMessage() {
        return "Starting the refresh process after a subscription change";
    }
}
