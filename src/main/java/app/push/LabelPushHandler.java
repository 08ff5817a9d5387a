/*
 * hasLabelData tells whether a push carries a "labelid" entry. The constructor keeps that value
 * only for the log line. run() then starts a new thread on every call, which syncs all labels.
 */
package app.push;

import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.util.LogUtils;

import java.util.Map;

/**
 * Handles a label or highlights push: syncs the labels off the calling thread.
 */
public class LabelPushHandler implements Runnable {

    private final Object labelId;

    public static boolean hasLabelData(Map<String, ?> pushData) {
        return pushData.get( "labelid" ) != null;
    }

    public LabelPushHandler(Map<String, ?> pushData) {
        this.labelId = pushData.get( "labelid" );
    }

    @Override
    public void run() {
        LogUtils.debug( "LabelPushHandler", () -> "Label push received for label " + labelId );
        // The sync runs on its own thread so the caller is not blocked. labelId is not passed, so
        // the whole label set is synced.
        new Thread( () -> new LabelsSyncManager().syncLabels() ).start();
    }
}
