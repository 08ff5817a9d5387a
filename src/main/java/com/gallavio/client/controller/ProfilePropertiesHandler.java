/*
 * Reads and writes name/value profile properties through the profile/properties SAPI endpoint.
 * fetchProperties sends a "get" query and builds a map from the returned array, while
 * sendProperties turns a map into a "set" request. The upload entry points differ only in error
 * handling: uploadPropertiesSafely logs and swallows every failure, while createUploadCompletable
 * lets failures reach the subscriber. Each call builds a new SapiHandler from the controller's
 * configuration and credentials handler.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Handler for SAPI profile properties calls.
 */
public class ProfilePropertiesHandler {

    private Controller controller;

    public ProfilePropertiesHandler(Controller controller) {
        this.controller = controller;
    }


    /**
     * The result content is not inspected; any error detected by SapiUtil becomes a generic
     * SapiException.Unknown.
     */
    private void failOnSapiError(JSONObject result) throws SapiException
    {
        LogUtils.error("PropertiesHandler", "Error in sapi call");

        throw new SapiException.Unknown();
    }

    private void uploadProperties(HashMap<String, String> properties) throws Exception {
        sendProperties(properties);
    }

    /**
     * Returns null on an unsupported call, an I/O failure or a JSON failure. For any other
     * exception it returns the map collected so far, which may be empty or partial.
     */
    public HashMap<String, String> fetchProperties(Vector propertyNames) throws Exception{
        HashMap<String, String> properties = new HashMap<String, String>();
        try {
            SapiHandler sapiHandler = createSapiHandler();

            JSONObject requestData = null;
            // With null names no request body is sent. Otherwise the names go into
            // data.properties, so ["a","b"] becomes {"data":{"properties":["a","b"]}}.
            if(propertyNames != null) {
                requestData = new JSONObject();
                JSONObject data = new JSONObject();
                JSONArray props = new JSONArray();
                for(int i=0; i< propertyNames.size(); i++){
                    props.put(propertyNames.get(i));
                }
                data.put("properties", props);
                requestData.put("data", data);
            }

            JSONObject result = sapiHandler.query("profile/properties",
                                                             "get",
                                                             null,
                                                             null,
                                                             requestData,
                                                             "POST");

             // A result without data or data.properties throws JSONException here, before the
             // error check below runs.
             JSONObject data   = result.getJSONObject("data");
             JSONArray array = data.getJSONArray("properties");

             int count = array.length();
            for(int i=0; i<count; i++) {
                 JSONObject obj  = array.getJSONObject(i);
                 String name  = obj.has("name")  ? obj.getString("name")  : null;
                 String value = obj.has("value") ? obj.getString("value") : null;
                 // Entries lacking a name or a value are skipped, and a repeated name keeps the
                 // last value.
                 if(name != null && value != null) {
                     properties.put(name, value);
                 }
            }

            // Check if there was an error
            if (SapiUtil.hasError(result)) {
                // The error check follows parsing, so properties from an error result are already
                // in the map when this throws.
                failOnSapiError(result);
            }

        } catch (NotSupportedCallException nsce) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getNotSupportedMessage(), nsce);
            return null;
        } catch (IOException e) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getIoErrorMessage(), e);
            return null;
        } catch (JSONException e) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getJsonErrorMessage(), e);
            return null;
        } catch (Exception e) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getFailedMessage(), e);
        }
        return properties;

    }

    public io.reactivex.Completable createUploadCompletable(HashMap<String, String> properties) {
        // fromAction defers the upload until subscription, and each subscription sends the entries
        // the map holds at that time.
        return io.reactivex.Completable.fromAction(() -> uploadProperties(properties));
    }

    protected SapiHandler createSapiHandler()
    {
        Configuration configuration = controller.getConfiguration();
        return new SapiHandler(configuration, configuration.createCredentialsHandler());
    }

   /**
    * Every exception is logged under a message for its type and not rethrown, so callers cannot
    * tell a failed upload from a successful one.
    */
   public void uploadPropertiesSafely(HashMap<String, String> properties) throws Exception {
        try {
            // Upload data to the server using the SAPI call
            sendProperties(properties);
        } catch (NotSupportedCallException nsce) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getNotSupportedSetMessage(), nsce);
        } catch (IOException e) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getIoSetErrorMessage(), e);
        } catch (JSONException e) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getJsonSetErrorMessage(), e);
        } catch (Exception e) {
            LogUtils.errorWithCause("PropertiesHandler", () -> getSetFailedMessage(), e);
        }

    }

    @SuppressWarnings("rawtypes")
    protected void sendProperties(HashMap<String, String> properties)
        throws JSONException, IOException, SapiException {

        SapiHandler sapiHandler = createSapiHandler();
        JSONArray props = new JSONArray();
        Iterator it  = properties.entrySet().iterator();
        while  (it.hasNext() ){
            // Each entry becomes {"name":key,"value":value}. For example, {"lang":"en"} yields
            // {"data":{"properties":[{"name":"lang","value":"en"}]}}.
            Map.Entry<String,String> entry = (Map.Entry) it.next();
            JSONObject entries = new JSONObject();
            entries.put("name", entry.getKey());
            entries.put("value", entry.getValue());
            props.put(entries);
            // The iterator removes each entry after copying it, so the caller's map is empty once
            // the request body is built.
            it.remove();
        }

        JSONObject requestData =  new JSONObject();
        JSONObject data = new JSONObject();
        data.put("properties", props);
        requestData.put("data", data );
        JSONObject result = sapiHandler.query("profile/properties",
                "set",
                null,
                null,
                requestData,
                "POST");
        // Check if there was an error
        if (SapiUtil.hasError(result)) {
            failOnSapiError(result);
        }
    }

    private static String getNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }
    
    private static String getIoErrorMessage() {
        return "I/O error";
    }
    
    private static String getJsonErrorMessage() {
        return "JSON error";
    }

    private static String getFailedMessage() {
        return "Failed";
    }
    
    private static String getNotSupportedSetMessage() {
        return "Server doesn't support the SAPI call";
    }
    
    private static String getIoSetErrorMessage() {
        return "I/O error";
    }
    
    private static String getJsonSetErrorMessage() {
        return "JSON error";
    }
    
    private static String getSetFailedMessage() {
        return "Failed";
    }
    
}
