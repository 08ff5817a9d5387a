/*
 * Fetches item details from the server through the session's shared sync handler. fetchRemoteItems
 * keeps the non-empty ids, and executeRequest scopes the handler to a shared label when one is
 * given. It then calls fetchChanges with the ids and defaultFields and resets the extra params
 * afterwards. The handler comes from the session and keeps its parameters between calls, so that
 * reset is what stops one label's scope leaking into later syncs. Any failure is logged and turned
 * into null.
 */
package app.labels;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import org.json.JSONArray;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteItemsProvider implements RemoteItemsSource {
    private final RefreshablePlugin session;

    public RemoteItemsProvider(RefreshablePlugin session) {
        this.session = session;
    }

    /**
     * The clientproperties field is requested only when the server reports that feature as
     * enabled.
     */
    private JSONArray defaultFields() {
        JSONArray fields = new JSONArray();

        fields.put("creationdate");
        fields.put("thumbnails");
        fields.put("playbackurl");
        fields.put("url");
        fields.put("videometadata");

        if (FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.CLIENT_PROPERTIES_FIELD_ON_SERVER)) {
            fields.put("clientproperties");
        }

        return fields;
    }

    private SapiSyncTask createRequest(String labelId) {
        SapiSyncTask request = session.getSyncHandler();
        // Only a non-empty label id scopes the request to that shared label and replaces the
        // filters with an empty list; executeRequest clears the label id again after the request.
        // Otherwise the sync handler is used with whatever parameters it already holds.
        if (StringUtils.isNotEmpty(labelId)) {
            Map<String, String> params = new HashMap<>();
            params.put("shared_labelid", labelId);
            request.setExtraParams(params);
            request.setFields(new ArrayList<>());
        }
        return request;
    }

    private SapiSyncTask.Result executeRequest(JSONArray jsonFields, String labelRemoteId) throws SapiException {
        SapiSyncTask request = createRequest(labelRemoteId);
        try {
            return request.fetchChanges(jsonFields, defaultFields());
        } finally {
            // Runs on success and on SapiException, so shared_labelid never stays on the handler
            // after a label-scoped call.
            if (StringUtils.isNotEmpty(labelRemoteId)) {
                request.setExtraParams(new HashMap<>());
            }
        }
    }

    @Override
    public JSONArray fetchRemoteItems(List<String> remoteIds, String labelRemoteId) {
        JSONArray fields = new JSONArray();
        // Ids failing isNotEmpty are dropped, e.g. ["a", ""] sends only ["a"].
        for (String id: remoteIds) {
            if (StringUtils.isNotEmpty(id)) {
                fields.put(id);
            }
        }

        try {
            return executeRequest(fields, labelRemoteId).itemsPage.items;
        } catch (Exception e) {
            LogUtils.error("DefaultRemoteItemsProvider", () -> errorMessage(), e);
            return null;
        }
    }

    private static String errorMessage() {
        return "Failed to retrieve remote items";
    }
}
