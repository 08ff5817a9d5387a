/*
 * Downloads profile pictures as raw bytes from the profile/photo photodownload call, using GET
 * through a SapiHandler. The three downloads differ only in their query parameters: none for the
 * account's own picture, familymember for a family member, and labelid plus labelmember for a
 * member of a label. Each download checks the response with SapiUtil for a server error and logs
 * it through reportError. It returns null on an error response or on any exception.
 */
package app.http2;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.Vector;

public class ProfilePictureSapiManager 
        implements ProfilePictureSource {
    /*************************************************************************/
    /** Logging facility. */
    /*************************************************************************/
    private static final String LOG_TAG = "ProfilePictureSapiManager";

    /*************************************************************************/
    /** The SAPI handler used to communicate with the server. */
    /*************************************************************************/
    private SapiHandler sapiHandler;

    public ProfilePictureSapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    public static ProfilePictureSource create() {
        Configuration configuration =
                Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler =
                new SapiHandler(
                    configuration,
                    configuration.createCredentialsHandler());

        return new ProfilePictureSapiManager(sapiHandler);
    }

    /**
     * Logs the parsed server error only when SapiUtil can build one from the bytes; otherwise only
     * the caller's own warning is logged.
     */
    private void reportError(byte[] response) {
        SapiUtil sapiError = SapiUtil.fromResponse(response);
        if (sapiError != null) {
            Log.warn(LOG_TAG, () -> sapiError.toString());
        }
    }

    @Override
    public byte[] downloadFamilyPicture(String familyMember) {
        byte[] picture = null;

        try {
            Vector<String> params = new Vector<String>();
            // Values are inserted verbatim as key=value with no escaping; a member 42 becomes
            // familymember=42.
            params.addElement(String.format("%s=%s", "familymember", familyMember));
            byte[] response = sapiHandler.binaryRequestWithParams(
                    "profile/photo", 
                    "photodownload", 
                    params, 
                    "GET");

            // A response that SapiUtil recognizes as an error is never returned as picture data.
            if (SapiUtil.isErrorResponse(response)) {
                Log.warn(LOG_TAG, () -> familyErrorMessage());
                reportError(response);
            } else {
                // An empty body counts as no picture, so the caller gets null rather than a
                // zero-length array. The account and label downloads skip this check and can
                // return an empty array.
                if (response.length != 0) {
                    picture = response;
                }
            }
        } catch (Exception exception) {
            Log.error(LOG_TAG, () -> familyFailureMessage(), exception);
        }
         
        return picture;
    }

    @Override
    public byte[] downloadAccountPicture() {
        byte[] picture = null;

        try {
            byte[] response = sapiHandler.binaryRequest(
                    "profile/photo", 
                    "photodownload", 
                    "GET");

            if (SapiUtil.isErrorResponse(response)) {
                Log.warn(LOG_TAG, () -> accountErrorMessage());
                reportError(response);
            } else {
                picture = response;
                Log.trace(LOG_TAG, () -> accountSuccessMessage());
            }
        } catch (Exception exception) {
            Log.error(LOG_TAG, () -> accountFailureMessage(), exception);
        }
         
        return picture;
    }

    @Override
    public byte[] downloadLabelMemberPicture(String labelId, String labelMember) {
        byte[] picture = null;

        try {
            Vector<String> params = new Vector<String>();
            // Both parameters are sent in this order, for example labelid=7 then labelmember=3.
            params.addElement(String.format("%s=%s", "labelid", labelId));
            params.addElement(String.format("%s=%s", "labelmember", labelMember));
            byte[] response = sapiHandler.binaryRequestWithParams(
                    "profile/photo", 
                    "photodownload", 
                    params, 
                    "GET");

            if (SapiUtil.isErrorResponse(response)) {
                Log.warn(LOG_TAG, () -> labelErrorMessage());
                reportError(response);
            } else {
                picture = response;
            }
        } catch (Exception exception) {
            Log.error(LOG_TAG, () -> labelFailureMessage(), exception);
        }
         
        return picture;
    }

    private static String accountErrorMessage() {
        return "Error getting account picture profile";
    }

    private static String accountSuccessMessage() {
        return "Getting account picture profile went ok!";
    }

    private static String accountFailureMessage() {
        return "Error getting account picture profile";
    }

    private static String familyErrorMessage() {
        return "Error getting family member picture profile";
    }

    private static String familyFailureMessage() {
        return "Unable to get family member profile picture from server";
    }

    private static String labelErrorMessage() {
        return "Error getting account picture profile for label member";
    }

    private static String labelFailureMessage() {
        return "Error getting account picture profile for label member";
    }
}
