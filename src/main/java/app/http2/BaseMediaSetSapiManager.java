/*
 * Shared base for media-set managers. A subclass builds the JSON request body and passes it to
 * callSave, which POSTs it to the media/set save call through the injected SapiHandler and turns
 * the reply into a MediaSetLink. Failures handled here are logged and reach the caller as a null
 * link.
 */
package app.http2;

import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;

import mediaset.MediaSetLink;

public abstract class BaseMediaSetSapiManager implements MediaSetManager {
    /*************************************************************************/
    /** Logging facility. */
    /*************************************************************************/
    private static final String LOG_TAG = "BaseMediaSetSapiManager";

    private SapiHandler sapiHandler;

    public BaseMediaSetSapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    private MediaSetLink parseResult(JSONObject jsonResult) {
        String landingPageUrl = null;
        String mediaSetId = null;
        // Only the presence of a success key is checked, not its value. The url and id are each
        // optional and become null when missing, so the returned link can hold nulls.
        if (jsonResult != null && jsonResult.has("success")) {
            landingPageUrl = jsonResult.optString("url", null);
            mediaSetId = jsonResult.optString("id", null);
        } else {
            Log.warn(LOG_TAG, () -> landingPageErrorMessage());
            return null;
        }

        return new MediaSetLink(landingPageUrl, mediaSetId);
    }

    protected MediaSetLink callSave(JSONObject bodyParams) {
        try {
            JSONObject jsonResult = sapiHandler.jsonRequest(
                        "media/set",
                        "save",
                        null,
                        null,
                        bodyParams,
                        "POST");

            return parseResult(jsonResult);
        } catch(NotSupportedCallException nsce) {
            Log.error(LOG_TAG, () -> unsupportedMessage(), nsce);
        } catch(NotAuthorizedCallException naue) {
            Log.error(LOG_TAG, () -> authFailureMessage(), naue);
        } catch(JSONException jse) {
            Log.error(LOG_TAG, () -> jsonErrorMessage(), jse);
        } catch(IOException ioe) {
            Log.error(LOG_TAG, () -> ioErrorMessage(), ioe);
        }

        return null;
    }

    private static String unsupportedMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String authFailureMessage() {
        return "Server authentication failure, try to login again";
    }

    private static String jsonErrorMessage() {
        return "JSON error";
    }

    private static String ioErrorMessage() {
        return "I/O error";
    }

    private static String landingPageErrorMessage() {
        return "Landing-page SAPI request failed";
    }
}
