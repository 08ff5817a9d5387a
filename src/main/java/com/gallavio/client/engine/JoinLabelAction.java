/*
 * Reads "joinLabelToken", "sourceName" and "sourceTypes" from the URI query and builds a JSON
 * object from them. The JSON text is then stored in the JOIN_LABEL global property.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * Handles {@link com.gallavio.client.engine.ClientAction#JOIN_LABEL}
 */
public class JoinLabelAction implements ClientActionDispatcher.ClientActionHandler {

    private JSONObject buildJoinLabelJson(String joinLabelToken,
                                          String sourceName,
                                          String sourceTypes) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null value leaves its key out. For example, token "t" and sourceName "s" with no
        // sourceTypes give an object with only the joinLabelToken and sourceName keys.
        if (joinLabelToken != null) {
            jsonObject.put("joinLabelToken", joinLabelToken);
        }
        if (sourceName != null) {
            jsonObject.put("sourceName", sourceName);
        }
        if (sourceTypes != null) {
            jsonObject.put("sourceTypes", sourceTypes);
        }
        return jsonObject;
    }

    @Override
    public void handle(final URI commandUri) {
        Map<String, Vector<String>> queryString = StringUtils.getQueryParameters(commandUri.toString());

        Vector<String> values = queryString.get("joinLabelToken");
        // Only the first value of a repeated parameter is used.
        String joinLabelToken = values.get(0);

        values = queryString.get("sourceName");
        // The optional parameters become null when they are absent, so buildJoinLabelJson leaves
        // them out.
        String sourceName = values != null ? values.get(0) : null;

        values = queryString.get("sourceTypes");
        String sourceTypes = values != null ? values.get(0) : null;

        try {
            JSONObject joinLabelJsonObject = buildJoinLabelJson(joinLabelToken, sourceName, sourceTypes);

            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL, joinLabelJsonObject.toString());
        } catch (JSONException e) {
            Log.errorText("ClientActionJoinLabel", "Error while composing join album json", e);
        }
    }
}
