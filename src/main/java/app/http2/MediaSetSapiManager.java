/*
 * Saves media sets on the server by building the nested body {"data":{"set":{...}}} and handing it
 * to callSave from the base class. A set is described either by a label guid or by a list of item
 * strings with an optional description. Every path returns a MediaSetLink or null.
 */
package app.http2;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import org.json.JSONArray;
import org.json.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.util.List;

import mediaset.MediaSetLink;

public class MediaSetSapiManager extends BaseMediaSetSapiManager {
    /*************************************************************************/
    /** Logging facility. */
    /*************************************************************************/
    private static final String LOG_TAG = "MediaSetSapiManager";

    public MediaSetSapiManager(SapiHandler sapiHandler) {
        super(sapiHandler);
    }

    /**
     * Builds a manager wired to the configuration held by the Controller singleton, with a new
     * SapiHandler on each call.
     */
    public static MediaSetSapiManager create() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.createCredentialsHandler());
        return new MediaSetSapiManager(sapiHandler);
    }

    @Override
    public MediaSetLink saveForLabel(Label label) {
        Log.debug(LOG_TAG, () -> saveLabelStartMessage());

        try {
            JSONObject bodyParams = new JSONObject();

            JSONObject dataObj = new JSONObject();
            JSONObject setObj = new JSONObject();

            // The guid is sent as a JSON number. If Long.valueOf throws, or label is null, the
            // catch below logs it and the method returns null.
            setObj.put("labelid", Long.valueOf(label.getGuid()));
                
            dataObj.put("set", setObj);
            bodyParams.put("data", dataObj);

            return callSave(bodyParams);
        } catch (Exception exception) {
            Log.error(LOG_TAG, () -> saveLabelErrorMessage(), exception);
        }

        return null;
    }

    @Override
    public MediaSetLink saveForItems(List<String> items, String optionalDescription) {
        Log.debug(LOG_TAG, () -> saveItemsStartMessage());
        
        try {
            JSONObject bodyParams = new JSONObject();

            JSONObject dataObj = new JSONObject();
            JSONObject setObj = new JSONObject();

            JSONArray jsonItems = new JSONArray();
            // Items keep their list order. A null list throws here and, like any other failure,
            // results in null.
            for(String item : items) {
                jsonItems.put(item);
            }
            // The description key is left out entirely when the text is null or empty. For
            // example, items "a","b" with description "" produce {"set":{"items":["a","b"]}}.
            if(!StringUtils.isNullOrEmpty(optionalDescription)) {
                setObj.put("description", optionalDescription);
            }
                    
            setObj.put("items", jsonItems);
            dataObj.put("set", setObj);
            bodyParams.put("data", dataObj);

            return callSave(bodyParams);
        } catch (Exception exception) {
            Log.error(LOG_TAG, () -> saveItemsErrorMessage(), exception);
        }

        return null;
    }

    /**
     * Convenience overload that saves items with no description.
     */
    public MediaSetLink saveItems(List<String> items) {
        return saveForItems(items, null);
    }

    private static String saveItemsStartMessage() {
        return "saveMediaSetForItems";
    }

    private static String saveItemsErrorMessage() {
        return "Error creating the JSON request";
    }

    private static String saveLabelStartMessage() {
        return "saveMediaSetForLabel";
    }

    private static String saveLabelErrorMessage() {
        return "Error creating the JSON request";
    }
}
