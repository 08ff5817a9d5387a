/*
 * Fetches the user's roles from the profile/role service and turns each entry of the response's
 * roles array into a UserRole. A response flagged as an error becomes a SapiException that carries
 * the server's code and message where they can be read.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoleHandler {

    private SapiHandler sapiHandler;

    public RoleHandler(Configuration configuration) {
        this.sapiHandler = createSapiHandler(configuration);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.createCredentialsHandler());
    }

    public List<UserRole> getUserRoles() throws SapiException, IOException, JSONException {
        JSONObject responseJson = sapiHandler.query("profile/role", "get", null, null, null, "GET");
        List<UserRole> roles = new ArrayList<>();
        //Ensure we don't get any kind of error.
        if (SapiUtil.isError(responseJson)) {
            throwRoleError(responseJson);
        }
        // Roles keep the order of the JSON array, and an empty roles array yields an empty list.
        JSONObject dataJson = responseJson.getJSONObject("data");
        if (dataJson != null){
            JSONArray rolesJson = dataJson.getJSONArray("roles");
            for (int i = 0; i < rolesJson.length(); i++){
                roles.add(UserRole.fromJson(rolesJson.getJSONObject(i)));
            }

        }
        return roles;
    }

    /**
     * Always ends in a SapiException thrown from the finally block, so it never returns normally.
     * The defaults apply field by field: if the code parses but the message does not, the server's
     * code is paired with the default message.
     */
    private void throwRoleError(JSONObject responseJson) throws SapiException {
        String code = "PRO-1000";
        String message = "Unknown error in profile handling";
        try {
            JSONObject errorJson = responseJson.getJSONObject("error");
            Log.error("RoleHandler", "Error trying to get user role: " + errorJson.toString());
            code = errorJson.getString("code");
            message = errorJson.getString("message");
        } catch (Exception ex) {
            Log.error("RoleHandler", "An error occurred getting the user role, but response was unparsable (" + responseJson + ")");
        } finally {
            throw new SapiException(code, message);
        }
    }
}
