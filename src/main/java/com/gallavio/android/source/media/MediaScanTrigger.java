/*
 * Runs a scan of one source's media and announces success by posting a ScanMessage with code 2 on
 * the shared EventBus. The scan is chosen by platform level: folder names on Android Q and later,
 * watched bucket ids before that.
 */
package com.gallavio.android.source.media;

import android.content.Context;
import android.os.Build;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.scanner.ScanMessage;

import java.util.List;

import eventbus.EventBus;

public class MediaScanTrigger {

    private final AbstractSource source;

    private final Context context;

    private final List<Integer> mediaTypes;

    private final List<String>  mediaFolders;

    public MediaScanTrigger(AbstractSource source, Controller controller, Context context) {
        // The watched bucket ids and bucket names are read from the controller's source list once,
        // here, and the scan uses these list references.
        this(source, context, controller.getSourceList().getWatchedBucketIds(), controller.getSourceList().getBucketNames());
    }

    private MediaScanTrigger(AbstractSource source, Context context, List<Integer> mediaTypes,
                             List<String> mediaFolders)  {
        this.source = source;
        this.context = context;
        this.mediaTypes = mediaTypes;
        this.mediaFolders = mediaFolders;
    }

    /**
     * Executes a scan of the media files. From Android Q on the scan goes by
     * folders, before that by media types.
     */
    public boolean scan(ByteBudget timeBudget) {
        // A new scanner is built on every call, so no scanner state carries over between scans.
        WatchedBucketScanner scanner = new WatchedBucketScanner(source, context);
        boolean scanDone;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scanDone = scanner.scanFolders(mediaFolders, timeBudget);
        } else {
            scanDone = scanner.scanMediaTypes(mediaTypes, timeBudget);
        }
        // A false result posts nothing and is just returned to the caller.
        if( scanDone ) {
            ScanMessage msg = new ScanMessage(2, source);
            EventBus.getInstance().post(msg);
        }
        return scanDone;
    }

}
