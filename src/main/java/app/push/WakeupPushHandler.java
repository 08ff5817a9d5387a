package app.push;

import app.platform.ServiceLocator;

import com.gallavio.util.LogUtils;

import java.util.ArrayList;

/**
 * Handles a wakeup push: asks the refresh scheduler for a refresh of the sources.
 */
public class WakeupPushHandler implements Runnable {

    @Override
    public void run() {
        LogUtils.debug( "WakeupPushHandler", () -> "Wakeup push received, scheduling a refresh" );
        ServiceLocator.getRefreshScheduler().onItemsChecked( new ArrayList<>() );
    }
}
