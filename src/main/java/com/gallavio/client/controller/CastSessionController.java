/*
 * Extends the source-holder controller so that starting face detection also casts the current
 * item: the item is uploaded when the cast session is connected, and only prepared otherwise.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.client.storage.StorageRecord;
import ui.SelectionListener;

public class CastSessionController extends SourceHolderController {
    
    public CastSessionController(Activity activity, SelectionListener selectionListener,
                                 RefreshablePlugin anySource, Long sourceId) {
        super(activity, selectionListener, anySource, sourceId);
    }
    
    private void castCurrentItem() {
        
        // Items of the source with id 1024 are not cast
        if (getPlugin().getId() == 1024) {
            return;
        }
        
        final Cast mCast = ServiceLocator.getCast();
        
        // The item to cast is the record found under this controller's source id in the plugin's
        // active table.
        StorageRecord itemByKey = MediaMetadataUtils.getItemByKey(getSourceId(), getPlugin().getActiveTable());
        if (mCast.isConnected()) {
            mCast.uploadItem(getPlugin(), itemByKey);
        } else {
            mCast.prepareItem(getPlugin(), itemByKey);
        }
    }
    
    @Override
    public void startFaceDetection() {
        super.startFaceDetection();
        // Casting runs only after the superclass has started face detection.
        castCurrentItem();
    }
}
