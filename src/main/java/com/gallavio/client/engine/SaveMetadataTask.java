/*
 * Background task that saves an item's metadata, currently a favorite flag and a name, by POSTing
 * to the server's save-metadata action under "upload/" plus the upload path. Callers set fields
 * with withBoolean or withString and an optional listener before the task runs. run builds the
 * JSON body, sends it through a lazily created SapiHandler, and reports a server error response,
 * completion or an exception to the listener. getId turns path, item id and fields into a key that
 * tells such tasks apart.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiResponseHelper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SaveMetadataTask extends BackgroundTask {

    protected SapiHandler sapiHandler;

    private String itemId;
    private String uploadPath;
    /**
     * A HashMap, so field order in the JSON and in getId is not fixed; setting a field again
     * replaces its value.
     */
    private Map<Field, Object> metadata = new HashMap<Field, Object>();
    private Listener listener;

    public enum Field {
        FAVORITE("favorite"),NAME("name");

        private final String jsonField;

        Field(String jsonField) {
            this.jsonField = jsonField;
        }
    }

    public static SaveMetadataTask create(String itemId, String uploadPath) {
        return new SaveMetadataTask(itemId, uploadPath);
    }

    public SaveMetadataTask(String itemId, String uploadPath) {
        setItemId(itemId);
        setUploadPath(uploadPath);
    }

    private void notifyComplete() {
        if (listener == null) {
            return;
        }
        listener.onComplete();
    }

    /**
     * Returns the inner object holding "id" plus each set field; sendMetadata adds the outer
     * "data" wrapper. putOpt skips null values, so a null item id or null name is left out.
     */
    private JSONObject buildMetadataJson() {
        JSONObject wrapper = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.putOpt("id", (Object) getItemId());
            for (Field field : metadata.keySet()) {
                data.putOpt(field.jsonField, metadata.get(field));
            }
            wrapper.putOpt("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * For item "42" with FAVORITE true the body sent is {"data":{"id":"42","favorite":true}}.
     */
    private void sendMetadata() {
        JSONObject metadata = buildMetadataJson();

        Vector params = new Vector();
        JSONObject body = new JSONObject();
        try {
            body.putOpt("data", metadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if(Logger.isLoggable(2)) {
                Logger.debug("SaveMetadataTask", "saving metadata for item " + getItemId() + " fields " + this.metadata.toString());
            }
            JSONObject result = getSapiHandler().query("upload/" + getUploadPath(), "save-metadata",
                    params, null, body, "POST");
            // An error carried in the response body goes to onResponse; onComplete is called only
            // when there is none.
            if(SapiResponseHelper.hasError(result)) {
                reportResponse(SapiResponseHelper.fromResponse(result));
            } else {
                notifyComplete();
            }
        } catch (IOException e) {
            // Network failures reach the listener as onError, with no onComplete.
            reportError(e);
        } catch (JSONException e) {
            reportError(e);
            Logger.error("SaveMetadataTask", "error saving metadata", e);
        }
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    /**
     * Example: path "p", item "7", FAVORITE true gives "SaveMetadataTask-p-7-favorite:true&",
     * trimmed to "SaveMetadataTask-p-7-favorite:true". With no fields the dash after the item id
     * is what gets trimmed, giving "SaveMetadataTask-p-7".
     */
    @Override
    public String getId() {
        StringBuffer buffer = new StringBuffer("SaveMetadataTask");
        buffer.append("-");
        buffer.append(getUploadPath());
        buffer.append("-");
        buffer.append(getItemId());
        buffer.append("-");
        for (Field field : metadata.keySet()) {
            buffer.append(field.jsonField);
            buffer.append(":");
            buffer.append(metadata.get(field));
            buffer.append("&");
        }
        // Drops the trailing separator
        return buffer.toString().substring(0, buffer.length() - 1);
    }

    public String getItemId() {
        return itemId;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    /**
     * Created on first use from the Controller configuration and its server URL; the field is
     * protected, so a subclass can set it first.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().getServerUrl());
        }
        return sapiHandler;
    }

    @Override
    public void run() {
        sendMetadata();
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Returns this so calls can be chained before the task runs.
     */
    public SaveMetadataTask withBoolean(Field field, boolean value) {
        metadata.put(field, value);
        return this;
    }

    public SaveMetadataTask withString(Field field, String value) {
        metadata.put(field, value);
        return this;
    }

    /**
     * The exception is logged even when no listener is set.
     */
    private void reportError(Exception e) {
        Logger.error("SaveMetadataTask", "exception during save metadata", e);
        if (listener == null) {
            return;
        }
        listener.onError(e);
    }

    private void reportResponse(SapiResponseHelper response) {
        if (listener == null) {
            return;
        }
        listener.onResponse(response);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Empty default methods let callers override only the callbacks they need.
     */
    public static class Listener {
        public void onResponse(SapiResponseHelper response) {
        }
        public void onComplete() {
        }
        public void onError(Exception e) {
        }
    }
}
