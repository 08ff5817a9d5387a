/*
 * Merges several labels into one on the server and mirrors the result locally. startMerge runs
 * mergeLabels on an IO thread, which posts a label merge request built from the id list and the
 * optional target. On a reply with data it hides every requested label except the one the server
 * returns and syncs that label. An error reply or an exception becomes a toast.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;

import java.util.ArrayList;
import java.util.List;

class LabelMergeTask {

    private final List<Long> labelIds;
    private final Long targetId;
    /**
     * Created on first use by getSapiHandler and reused for later queries.
     */
    private SapiHandler sapiHandler;

    public LabelMergeTask(List<Long> labelIds, Long targetId) {
        this.labelIds = labelIds;
        this.targetId = targetId;
    }

    private void runMerge() throws Exception {
        mergeLabels();
    }

    /**
     * Marks each label found by its id string as deleted in the local store; ids with no local
     * label are skipped.
     */
    private void hideLabels(List<Long> labelIdsToHide) {
        Labels labelStore = Controller.getInstance().getLabels();
        for (Long labelId : labelIdsToHide) {
            Label label = labelStore.getLabelByGuid(labelId.toString());
            if (label != null) {
                labelStore.setLabelDeleted(label.getId(), true);
            }
        }
    }

    /**
     * Body shape: {"data": {"labelids": [...], "to": target}}, with "to" left out when targetId is
     * null. A JSON error is only logged, and whatever was built so far is returned.
     */
    private JSONObject buildRequestBody() {
        JSONObject payload = new JSONObject();
        try {
            JSONObject dataPayload = new JSONObject();
            dataPayload.put("labelids", new JSONArray(labelIds));
            if (targetId != null) {
                dataPayload.put("to", targetId);
            }
            payload.put("data", dataPayload);
        } catch (JSONException e) {
            Log.error("LabelMergeTask", "error creating json object");
        }
        return payload;
    }

    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.createCredentialsHandler());
    }

    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = createSapiHandler();
        }
        return sapiHandler;
    }

    /**
     * Reads the surviving label id from the reply as a string and hides every requested id that
     * differs from it. For example, ids [3, 7, 9] with reply labelid "7" hide 3 and 9. The data
     * object then syncs the surviving label.
     */
    protected void handleMergeResponse(JSONObject payload) throws Exception {
        JSONObject data = payload.getJSONObject("data");
        String labelId = data.getString("labelid");

        ArrayList<Long> deletedLabels = new ArrayList<>(labelIds.size() - 1);
        for (Long id : labelIds) {
            // The target label is kept, only the merged ones are hidden
            if (!id.equals(Long.valueOf(labelId))) {
                deletedLabels.add(id);
            }
        }

        hideLabels(deletedLabels);
        Controller.getInstance().getSourceHolder().syncSingleLabel(data);
    }

    /**
     * A reply with data is handled before the error check, and a reply with neither shows no
     * toast. An exception from the query or from the response handling ends in a generic error
     * toast.
     */
    public void mergeLabels() {
        try {
            JSONObject payload = buildRequestBody();
            JSONObject responseObject = getSapiHandler().query("label", "merge", null, null, payload, "POST");
            if (responseObject.has("data")) {
                handleMergeResponse(responseObject);
            } else if (SapiUtil.isError(responseObject)) {
                SapiUtil sapiutil = SapiUtil.fromJson(responseObject);
                String message = Controller.getInstance().getSourceManager().getErrorMessage(sapiutil.getCode(), "merge_labels");
                Controller.getInstance().getSyncManager().postToast(message);
            }
        } catch(Exception e) {
            // Set error message
            Controller.getInstance().getSyncManager().postToast(Controller.getInstance().getSourceManager().getGenericErrorMessage("merge_labels"));
        }
    }

    /**
     * Fire and forget on the IO scheduler; errors that escape runMerge are only logged, while
     * mergeLabels turns its own exceptions into toasts.
     */
    public void startMerge() {
        LabelMergeTask that = this;
        io.reactivex.Completable.fromAction(that::runMerge)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
    }
}
