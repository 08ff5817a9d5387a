package com.gallavio.client.controller;

import android.content.Context;

import app.mediametadata.MediaMetadataUtils;
import app.share.AlbumDialog;
import app.sync.refresh.RefreshablePlugin;

import eventbus.EventBus;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Provides operations for Highlights.
 */
public class HighlightActionsController {

    /**
     * Unique HTTP Client for synchronous SAPI calls.
     */
    private SapiHandler sapiHandler;

    private RefreshablePlugin getAccount() {
        return Controller.getInstance().getConnector().getSourceById(2048);
    }

    /**
     * Maps the highlight's member guids to ids in the account's active table and returns them as a
     * new Vector.
     */
    private Vector<Long> getLabelItems(Label highlight) {
        Controller controller = Controller.getInstance();
        Labels labels = controller.getLabels();
        List<String> guids = labels.getStorageManager().getItemGuidsForLabel(highlight.getId());
        List<Long> ids = MediaMetadataUtils.getIdsByGuids(guids, getAccount().getActiveTable());
        return new Vector<Long>(ids);
    }

    private JSONObject buildConvertRequest(Label highlight, String newName)
            throws JSONException {
        JSONObject args = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", highlight.getGuid());
        data.put("name", newName);
        // Origin DEFAULT matches what saveAlbumLocally writes, so the server and local label agree
        // after success.
        data.put("origin", Labels.Origin.DEFAULT.toString());
        args.put("data", data);
        return args;
    }

    /**
     * Sets origin to DEFAULT and the new name on the stored label. A failed update is logged, and
     * then no saved message is posted and the callback does not run. close runs even when update throws.
     */
    private void saveAlbumLocally(Label highlight, String newName, Runnable callback) {
        Labels labels = Controller.getInstance().getLabels();
        Table labelsTable = labels.getLabelsTable();

        StorageRecord record = labels.getLabelRecord(highlight.getId());
        int columnIndex = record.indexOf("origin");
        record.set(columnIndex, Labels.Origin.DEFAULT.toString());
        columnIndex = record.indexOf("name");
        record.set(columnIndex, newName);
        try {
            labelsTable.open();
            try {
                labelsTable.update(record);
            } finally {
                labelsTable.close();
            }
        } catch (Exception e) {
            LogUtils.warn("HighlightActionsController", "Unable to save album locally: " + e);
            return;
        }
        EventBus.getInstance().post(new HighlightSavedMessage(labels.getLabel(highlight.getId())));
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * This action is synchronous. It is performed by this controller instance.
     *
     * @param highlight the highlight that we edit.
     * @param newName  the new name set by the user.
     */
    protected boolean convertToAlbum(Label highlight, String newName, Runnable callback) {
        // Returns true only after the server result passes both checks and the label is saved
        // locally. Any exception, including from the request, yields false, and the callback then
        // never runs.
        LogUtils.info("HighlightActionsController", "converting highlight into album");
        SapiHandler sapi = getSapiHandler();
        try {
            String sapiNode = "label";
            String sapiMethod = "save";
            JSONObject result = sapi.request(sapiNode, sapiMethod, null, null, buildConvertRequest(highlight, newName),
                "POST");

            if (result != null && !result.has("error")) {
                saveAlbumLocally(highlight, newName, callback);
                FeatureUsageObserver.Companion.getInstance().emitUsage(6);
                return true;
            } else if (SapiUtil.isError(result)) {
                LogUtils.warn("HighlightActionsController",
                        "Unable to convert highlight into album due to error: " +
                                SapiUtil.getErrorMessage(result));
            }
        } catch (Exception ignored) {
            LogUtils.warn("HighlightActionsController",
                    "Unable to convert highlight into album due to exception: " + ignored);
        }
        return false;
    }

    /**
     * Builds once the {@code sapiHandler}.
     *
     * @return the SAPI access point
     */
    protected SapiHandler getSapiHandler() {
        // Built on first use and reused by later calls.
        if (sapiHandler == null) {
            Controller controller = Controller.getInstance();
            Configuration configuration = controller.getConfiguration();
            sapiHandler = new SapiHandler(configuration, configuration.createCredentialsHandler());
        }
        return sapiHandler;
    }

    /**
     * This action is synchronous. It is performed by the calling thread.
     * @param highlight the highlight that we edit.
     * @param label the target album that we move the highlight to.
     */
    public void convertHighlight(Label highlight, Label label) {
        convertHighlightToLabel(highlight, label, null);
    }

    /**
     * This action is synchronous. It is performed by the calling thread.
     *
     * @param highlight the highlight that we edit.
     * @param targetLabel the target album that we move the highlight to.
     * @param callback the callback to run when action will get finalized.
     */
    public void convertHighlightToLabel(Label highlight, Label targetLabel, Runnable callback) {
        // Items are read from the highlight before it is removed, since getLabelItems reads its
        // membership. The callback runs last, after the removal and the posted message.
        Controller controller = Controller.getInstance();
        RefreshablePlugin account = controller.getConnector().getSourceById(2048);
        Vector<Long> ids = getLabelItems(highlight);
        LabelActionsHandler labelActionsHandler = new LabelActionsHandler(controller, account, null);
        labelActionsHandler.addItems(ids, targetLabel, false);
        LabelActionsHandler.removeLabel(highlight,null, false);
        EventBus.getInstance().post(new HighlightSavedMessage(targetLabel));
        FeatureUsageObserver.Companion.getInstance().emitUsage(6);
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * This action is synchronous. It is performed by the calling thread.
     *
     * @param highlight the highlight that we edit.
     * @param ctx  the android context.
     */
    public void showAddToAlbumDialog(Label highlight, Context ctx) {
        Vector<Long> ids = getLabelItems(highlight);
        // A highlight with no items shows no dialog and emits no usage event.
        if (ids.size() > 0) {
            FeatureUsageObserver.Companion.getInstance().emitUsage(4);
            ArrayList<Long> items = new ArrayList<Long>(ids);
            Controller controller = Controller.getInstance();
            AlbumDialog albumDialog = AlbumDialog.create(ctx, controller);
            albumDialog.withItems(items, getAccount()).show();
        }
    }

    /**
     * This action is asynchronous. It is completed by a background thread.
     *
     * @param highlight the highlight that we edit.
     * @param newName  the new name set by the user.
     */
    public void convertHighlightWithName(final Label highlight, final String newName) {
        convertHighlightInBackground(highlight, newName, null);
    }

    /**
     * This action is asynchronous. It is started from the caller thread
     * and completed by a background thread.
     *
     * @param highlight the highlight that we edit.
     * @param newName  the new name set by the user.
     * @param callback the callback to run when action will get finalized.
     */
    public void convertHighlightInBackground(
            final Label highlight, final String newName, final Runnable callback) {

        final Controller controller = Controller.getInstance();
        // When the sync manager is not ready, no thread starts and the callback never runs.
        if (controller.getSyncManager().isReady()) {
            // Each call starts its own thread, and the result of convertToAlbum is discarded.
            Thread thread = new Thread() {
                public void run() {
                    convertToAlbum(highlight, newName, callback);
                }
            };
            thread.start();
        } // otherwise silently does nothing
    }

    /**
     * Shows the album dialog for the items of the highlight.
     *
     * @param highlight the highlight that we edit
     * @param ctx  the android context
     */
    public void showCreateAlbumDialog(final Label highlight, final Context ctx){
        // A null highlight, or one without items, shows nothing.
        if (highlight != null) {
            Vector<Long> ids = getLabelItems(highlight);
            if (ids.size() > 0) {
                FeatureUsageObserver.Companion.getInstance().emitUsage(5);
                ArrayList<Long> items = new ArrayList<Long>(ids);
                Controller controller = Controller.getInstance();
                AlbumDialog albumDialog = AlbumDialog.create(ctx, controller);
                albumDialog.withItems(items, getAccount()).show();
            }
        }
    }
}
