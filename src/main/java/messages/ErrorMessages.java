/*
 * Turns exceptions into user-facing text by label key, and fills the app name into branded labels.
 */
package messages;

import com.gallavio.sapisync.SapiException;
import com.gallavio.util.StringUtils;

public class ErrorMessages {

    public static String toUserMessage(Exception error, MessageLookup labels) {

        // Starts from the generic message, so non-SapiException errors and unrecognized codes keep
        // it.
        String message = labels.lookup("status_generic_error");
        if (error instanceof SapiException) {
            SapiException sapiError = (SapiException) error;
            if ("HTTP-401".equals(sapiError.getCode())) {
                message = labels.lookup("status_invalid_credentials");
            } else if ("NO_CONNECTION".equals(sapiError.getCode()) || "HTTP-400".equals(sapiError.getCode())) {
                message = labels.lookup("status_network_error");
            } else if ("HTTP-402".equals(sapiError.getCode())) {
                message = labels.lookup("status_payment_required");
            } else if ("HTTP-403".equals(sapiError.getCode())) {
                message = labels.lookup("status_user_disabled");
            } else if ("PRO-1122".equals(sapiError.getCode())) {
                message = labels.lookup("emailrequestscreen_msgInvalidEmail");
            }
        }
        return message;
    }

    public static String getBrandedMessage(MessageLookup labelLookup, String key) {
        // Every "${APP_NAME}" in the key's label is replaced with the app_name label, so "Welcome
        // to ${APP_NAME}" becomes "Welcome to " followed by that label.
        return StringUtils.replace(labelLookup.lookup(key), "${APP_NAME}", labelLookup.lookup("app_name"));
    }

}
