/*
 * Reports the device's default language to the user's profile as the "portal.language" property.
 * Each report first asks the profile for that property and records in the configuration whether it
 * is already set. The language is uploaded only when the property is not set. saveLanguageStatus
 * runs this either on the caller's thread or on a new background thread, which gives up while a
 * credentials check is pending.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class UserLanguageHandler {

    private Controller controller;
    private Configuration configuration;

    public UserLanguageHandler(Controller c) {
        this.controller = c;
        this.configuration = controller.getConfiguration();
    }

    private void reportLanguageIfNeeded() throws Exception {
        // The flag is refreshed from the profile before every report, so a stale true or false
        // value in the configuration is overwritten first.
        updateLanguageReportedFlag();
        if (!configuration.isLanguageReported()) {
            ProfilePropertiesHandler profilePropertiesHandler;
            profilePropertiesHandler = createLanguageRequest();
            HashMap<String, String> properties = new HashMap<String, String>();
            //get the language
            String language = Locale.getDefault().getLanguage();
            if (LogUtils.isLoggable(3)) {
                LogUtils.debug("UserLanguageHandler", "Reporting language " + language);
            }
            properties.put("portal.language", language);
            profilePropertiesHandler.uploadPropertiesSafely(properties);
        }
    }

    /**
     * Protected so that a subclass can supply another handler; both the check and the upload
     * create their handler through this method.
     */
    protected ProfilePropertiesHandler createLanguageRequest() {
        ProfilePropertiesHandler profilePropertiesHandler;
        profilePropertiesHandler = new ProfilePropertiesHandler(controller);
        return profilePropertiesHandler;
    }

    protected void updateLanguageReportedFlag() throws Exception {
        ProfilePropertiesHandler profilePropertiesHandler = createLanguageRequest();
        //I need to fetch only a specific property
        Vector<String> properties = new Vector<String>();
        properties.add("portal.language");

        // If no handler is created, the flag keeps its previous value, but listeners are still
        // notified below.
        if (profilePropertiesHandler != null) {
            // A null response or an empty result marks the language as not reported; any returned
            // property marks it as reported.
            if (profilePropertiesHandler.fetchProperties(properties) != null) {
                if (profilePropertiesHandler.fetchProperties(properties).size() > 0) {
                    if (LogUtils.isLoggable(3)) {
                        LogUtils.debug("UserLanguageHandler", "Language already reported");
                    }
                    //Language already reported
                    configuration.setLanguageReported(true);
                } else {
                    if (LogUtils.isLoggable(3)) {
                        LogUtils.debug("UserLanguageHandler", "Language not reported");
                    }
                    configuration.setLanguageReported(false);
                }
            } else {
                if (LogUtils.isLoggable(3)) {
                    LogUtils.debug("UserLanguageHandler", "Language not accepted due response is null");
                }
                configuration.setLanguageReported(false);
            }
        }
        configuration.notifyConfigurationChanged();
    }

    /**
     * Reports the language. When background is true this is performed in background,
     * and if the credentials are not ready the execution is discarded.
     */
    public void saveLanguageStatus(boolean background) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.debug("UserLanguageHandler", "Saving Language status");
        }
        if (background) {
            // Each background call starts its own thread, and exceptions there are printed rather
            // than passed back.
            new LanguageReportThread().start();
        } else {
            try {
                // Runs on the calling thread; exceptions are printed and not rethrown.
                reportLanguageIfNeeded();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class LanguageReportThread extends Thread {
        @Override
        public void run() {
            // Unlike the foreground path, the background thread skips the report while a
            // credentials check is pending, and it does not retry.
            if (configuration.isCredCheckPending()) {
                // The credentials are not ready.
                if (LogUtils.isLoggable(2)) {
                    LogUtils.info("UserLanguageHandler", "Credentials are not ready, unable to set terms and conditions to accepted");
                }
                return;
            }
            try{
                reportLanguageIfNeeded();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
