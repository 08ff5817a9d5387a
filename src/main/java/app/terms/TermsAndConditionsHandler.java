/*
 * Checks and records whether the user accepted the terms and conditions, by reading and writing
 * one profile property on the server through ProfilePropertiesHandler. Both entry points skip the
 * work while the configuration reports a pending credential check, and otherwise run it inline or
 * on a new thread. A check stores the accepted flag and the check time in the shared Configuration
 * and then calls notifyConfigurationChanged. A save uploads the acceptance time as the property
 * value. Exceptions are logged and not passed to the caller.
 */
package app.terms;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ProfilePropertiesHandler;
import com.gallavio.util.LogUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class TermsAndConditionsHandler {

    private Configuration configuration;
    /**
     * May be null; a check then returns at once without touching or notifying the configuration.
     */
    private final ProfilePropertiesHandler controller;

    TermsAndConditionsHandler(Configuration configuration, ProfilePropertiesHandler ctrl) {
        this.configuration = configuration;
        this.controller = ctrl;
    }

    /**
     * Checks the terms acceptance status, on a separate thread if runOnThread is set.
     */
    void checkTerms(boolean runOnThread) {
        LogUtils.debug("TermsAndConditionsHandler", () -> checkMessage(runOnThread));
        // Returns before any server call while credentials are still being checked; the request is
        // dropped, not queued for later.
        if (configuration.isCredCheckPending()) {
            LogUtils.info("TermsAndConditionsHandler", () -> capsCredentialsNotReadyMessage());
            return;
        }
        if (runOnThread) {
            // The caller returns at once; any exception from the check is logged inside the
            // thread's run method.
            new CheckTermsThread().start();
        } else {
            try {
                checkAcceptanceStatus();
            } catch (Exception e) {
                LogUtils.error("TermsAndConditionsHandler",
                        () -> acceptanceStatusErrorMessage(),
                        e);
            }
        }
    }

    /**
     * Saves the terms acceptance on the server, on a separate thread if runOnThread is set.
     */
    void saveTerms(boolean runOnThread) {
        LogUtils.debug("TermsAndConditionsHandler", () -> saveMessage(runOnThread));
        if (configuration.isCredCheckPending()) {
            LogUtils.info("TermsAndConditionsHandler", () -> setCredentialsNotReadyMessage());
            return;
        }
        if (runOnThread) {
            // Each call starts its own thread, so repeated saves can run at the same time.
            new SaveTermsThread().start();
        } else {
            try {
                saveAcceptanceStatus();
            } catch (Exception e) {
                LogUtils.error("TermsAndConditionsHandler",
                        () -> setAcceptanceErrorMessage(),
                        e);
            }
        }
    }

    /**
     * Runs one acceptance check off the caller's thread and logs any exception, since the thread
     * has no other way to report it.
     */
    private class CheckTermsThread extends Thread {
        public void run() {
            try {
                checkAcceptanceStatus();
            } catch (Exception e) {
                LogUtils.error("TermsAndConditionsHandler",
                        () -> checkErrorMessage(),
                        e);
            }
        }
    }


    private class SaveTermsThread extends Thread {
        public void run() {
            try {
                saveAcceptanceStatus();
            } catch (Exception e) {
                LogUtils.error("TermsAndConditionsHandler",
                        () -> saveErrorMessage(),
                        e);
            }
        }
    }

    /**
     * Requests the terms acceptance property from the server and stores the result
     * in the configuration.
     */
    private void checkAcceptanceStatus() throws Exception {
        if (controller == null) {
            return;
        }
        Vector keys = new Vector();
        keys.add("accepted-terms-and-conditions");
        HashMap<String, String> response = controller.fetchProperties(keys);
        if (response != null) {
            // Acceptance is judged by the map's size alone: one entry or more counts as accepted,
            // whatever the stored value is.
            if (response.size() > 0) {
                // Terms already accepted
                LogUtils.debug("TermsAndConditionsHandler",
                        () -> termsAlreadyAcceptedMessage());
                configuration.setTermsAccepted(true);
            } else {
                // Terms not accepted
                LogUtils.debug("TermsAndConditionsHandler",
                        () -> termsNotAcceptedMessage());
                configuration.setTermsAccepted(false);
            }
            configuration.setTermsCheckedAt(System.currentTimeMillis());
        } else{
            // A null response also marks the terms as not accepted, but leaves the last check time
            // unchanged.
            LogUtils.debug("TermsAndConditionsHandler",
                    () -> termsNullResponseMessage());
            configuration.setTermsAccepted(false);
        }
        // Reached after every outcome once the controller exists, so the configuration is notified
        // even when the response was null.
        configuration.notifyConfigurationChanged();
    }

    /**
     * Sends the acceptance of the terms, with the current GMT time, to the server.
     */
    private void saveAcceptanceStatus() throws Exception {
        LogUtils.debug("TermsAndConditionsHandler",
                () -> setTermsServerMessage());
        HashMap<String, String> properties = new HashMap<String, String>();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The value is the current epoch time in milliseconds as a decimal string; for example,
        // 1500000000000 ms is sent as the 13-character string "1500000000000".
        properties.put("accepted-terms-and-conditions",
                String.valueOf(cal.getTimeInMillis()));
        controller.uploadPropertiesSafely(properties);
    }

    // PrivateUtil

    private static String checkMessage(boolean onThread) {
        return "Checking Terms status. runOnThread: " + onThread;
    }

    private static String saveMessage(boolean onThread) {
        return "Saving Terms status. runOnThread: " + onThread;
    }

    private static String capsCredentialsNotReadyMessage() {
        return "Credentials are not ready to check server caps";
    }

    private static String checkErrorMessage() {
        return "Error getAcceptanceStatus";
    }

    private static String setCredentialsNotReadyMessage() {
        return "Credentials are not ready, unable to set terms and conditions to accepted";
    }

    private static String setAcceptanceErrorMessage() {
        return "Error setAcceptanceStatus";
    }

    private static String termsNotAcceptedMessage() {
        return "Terms not accepted";
    }

    private static String termsNullResponseMessage() {
        return "Terms not accepted due response is null";
    }

    private static String termsAlreadyAcceptedMessage() {
        return "Terms already accepted";
    }

    private static String setTermsServerMessage() {
        return "Going to set T&C server side";
    }

    private static String acceptanceStatusErrorMessage() {
        return "Error getAcceptanceStatus";
    }

    private static String saveErrorMessage() {
        return "Error setAcceptanceStatus";
    }
}
