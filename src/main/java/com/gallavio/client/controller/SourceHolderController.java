/*
 * Drives actions on one item of a plugin, sourceId: face detection, sharing through AlbumDialog,
 * and watching network operations. detectFaces calls view.onSelect, reads the item's preview_path
 * and hands it to ServiceLocator.countFaces with this object as the listener. onItemResult then
 * receives the outcome and calls view.onDeselect when its conditions hold.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.content.Context;

import app.mediametadata.MediaMetadataUtils;
import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.share.AlbumDialog;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collections;

import ui.SelectionListener;

public class SourceHolderController implements ItemResultListener {
    private final SelectionListener view;
    private final Activity activity;
    private Controller controller;
    private RefreshablePlugin plugin;
    private Long sourceId;
    private ScreenNavigator syncController;
    /**
     * Starts false; only toggleEnabled changes it.
     */
    private boolean enabled;
    private NetworkOperationObserver operationObserver;

    public SourceHolderController(Activity activity, SelectionListener view, RefreshablePlugin plugin, Long sourceId) {
        this.sourceId = sourceId;
        this.plugin = plugin;
        this.controller = Controller.getInstance();
        this.syncController = controller.getSyncManager();
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onItemResult(Long itemId,int type) {
        FeatureFlags featureFlags = ServiceLocator.getFeatureFlags();
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        boolean featureAvailable = type >= customization.getFaceDetectionMinimalFaceNumber() && customization.isFaceDetectionEnabled() && featureFlags.isEnabled() ;
        if(featureAvailable && itemId.equals(sourceId) && !controller.getLocalSet().contains(itemId)){
            controller.getLocalSet().add(itemId);
            view.onDeselect();
        }
    }

    public StorageRecord getMetadata() {
        return MediaMetadataUtils.getItemByKey(sourceId, plugin.getActiveTable());
    }

    protected Long getSourceId() {
        return sourceId;
    }

    public void sendItem() {
        AlbumDialog.create(activity, controller).forLinks(Collections.singletonList(sourceId), plugin).show();
    }

    /**
     * Requires startObserver first, since operationObserver is null before then.
     */
    public Observable<NetworkOperationObserver.NetworkOperationEvent> getOperationEvents() {
        return operationObserver.getEvents();
    }

    protected RefreshablePlugin getPlugin() {
        return plugin;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void startObserver() {
        this.operationObserver = new NetworkOperationObserver(sourceId, plugin);
        this.operationObserver.start();
    }

    public void stopObserver() {
        this.operationObserver.stop();
    }

    public void startFaceDetection() {
        detectFaces();
    }

    public void toggleEnabled() {
        enabled = !enabled;
    }

    public void sendItemTo(ScreenView screenView) {
        // The screen view is cast to Context, so it must be one. Unlike sendItem, this builds the
        // dialog with withItems instead of forLinks.
        AlbumDialog.create((Context) screenView, controller).withItems(Arrays.asList(sourceId), plugin).show();

    }

    protected void detectFaces() {
        LogUtils.info("SourceHolderFragmentController", "start face detection task");
        // When face detection is off, or plugin or view is missing, nothing happens, not even
        // onSelect. A missing row or an empty preview path returns after onSelect without calling
        // countFaces.
        if (!controller.getCustomization().isFaceDetectionEnabled() || plugin == null || view == null) {
            return;
        }
        view.onSelect();

        StorageRecord record = MediaMetadataUtils.getItemByKey(sourceId, plugin.getActiveTable());
        if(record == null){
            return;
        }

        String previewPath = MediaMetadataUtils.getStringField("preview_path", record );

        if(StringUtils.isNotEmpty(previewPath )){
            ServiceLocator.countFaces(previewPath, sourceId, this);
        }
    }
}
