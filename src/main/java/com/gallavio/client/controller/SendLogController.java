/*
 * Sends a diagnostic log to the server on a background thread. sendLog starts a SendLogThread,
 * whose run first reports onStarted. It then builds a plain-text header of device, account,
 * battery, storage and crash details followed by the current log. It POSTs this body with Basic
 * authorization to the server base plus /client-log. Finally it reports an integer status through
 * onCompleted. The listener callbacks run on that worker thread, not on the caller's thread.
 */
package com.gallavio.client.controller;

import app.platform.ServiceLocator;
import app.platform.FileSystemInfo;
import app.platform.ClientInfo;

import auth.Credentials;
import codec.Base64Codec;

import com.gallavio.battery.BatteryLevelController;
import com.gallavio.battery.BatteryLevelControllerI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.http.HttpRequest;
import com.gallavio.http.HttpRequestFactory;
import com.gallavio.util.LogUtils;
import com.gallavio.util.MediaSourceHandler;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

public class SendLogController {

    private static final String TAG_LOG = "SendLogHandler";

    private MessageLookup resources;
    private Configuration configuration;
    private Customization customization;
    private HttpRequestFactory httpTransport;
    private MediaSourceHandler storageLocations;

    public SendLogController(Controller controller) {
        this.resources = controller.getSourceManager();
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.httpTransport = HttpRequestFactory.getInstance();
        this.storageLocations = controller.getUtils();
    }

    /**
     * Returns at once. All the work and both listener callbacks happen on the new SendLogThread,
     * so onStarted may not have run yet when this returns.
     */
    public void sendLog(SendLogListener listener) {
        new SendLogThread(listener).start();
    }

    /**
     * onCompleted receives 0 when the server answered HTTP 200 and -2 for 404 or 501. It receives
     * -1 for any other status, or when building or sending threw.
     */
    public interface SendLogListener {
        public void onStarted();
        public void onCompleted(int result);
    }

    /**
     * Pairs the body stream with its byte length. That length is sent both as Content-Length and
     * as x-gallavio-file-size, so it has to count every byte the stream yields.
     */
    private class LogContent {
        public InputStream stream;
        public long length;

        public LogContent(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }

    }

    private class SendLogThread extends Thread {

        private SendLogListener listener;

        public SendLogThread(SendLogListener listener) {
            this.listener = listener;
        }

        /**
         * Builds an HTTP Basic header from the profile user id and, for password credentials only,
         * its password, as the Base64 of user:password. With a null or empty user id it falls back
         * to the anonymous form. Credential types that are neither password nor token are logged
         * as a warning.
         */
        private String buildAuthorization() {
            StringBuffer auth = new StringBuffer();

            String username = configuration.getProfileModel().getUserId();
            Credentials credentials =
                configuration.createCredentialsHandler();
            if (StringUtils.isNullOrEmpty(username)) {
                // Without a username the anonymous authorization is used
                return buildAnonymousAuthorization();
            }

            String password = null;
            if (credentials.isPassword()) {
                password = credentials.getPasswordCredentials().getPassword();
            } else if (!credentials.isToken()) {
                LogUtils.warn(TAG_LOG, "Unknown credentials type: " +
                           credentials.getType());
            }


            StringBuffer authInfo = new StringBuffer();
            authInfo.append(username).append(":").append(password);
            String encodedAuthInfo = new String(
                Base64Codec.encode(authInfo.toString().getBytes()));
            auth.append("Basic ").append(encodedAuthInfo);

            return auth.toString();
        }

        /**
         * Encodes the fixed user label with an empty password. The result is "Basic " plus the
         * Base64 of the label followed by a colon.
         */
        private String buildAnonymousAuthorization() {
            StringBuilder auth = new StringBuilder();

            String username = "<unknown user>";
            String password = "";
            auth.append(username).append(":").append(password);
            String encodedAuthInfo = new String(
                Base64Codec.encode(auth.toString().getBytes()));
            return "Basic " + encodedAuthInfo;
        }

        /**
         * Keeps only the server base of the sync URL, as StringUtils.extractServerBase returns it,
         * and appends the /client-log path.
         */
        private String buildLogUrl() {
            String currentUrl = configuration.getSyncUrl();

            StringBuffer logUrl = new StringBuffer();
            String baseUrl = StringUtils.extractServerBase(currentUrl);
            logUrl.append(baseUrl).append("/client-log");
            return logUrl.toString();
        }

        /**
         * The header text is finished before the log itself is attached. Its byte count is
         * therefore known when the total length is computed in either branch below.
         */
        private LogContent buildLogContent() throws  IOException {
            ClientInfo clientInfo = configuration.getCachedSource();

            StringBuffer logContent = new StringBuffer();
            logContent.append(resources.getString("app_name"));
            logContent.append(" Log");
            logContent.append("\n\nDevice model: ");
            logContent.append(clientInfo.getUserAgent());
            logContent.append("\nDevice manufacturer: ");
            logContent.append(clientInfo.getAppVersion());
            logContent.append("\nOS version: ");
            logContent.append(clientInfo.getPlatform());
            logContent.append("\nTimezone: ");
            logContent.append(clientInfo.getModel());
            logContent.append("\nApp version: ");
            logContent.append(customization.getVersion());
            logContent.append("\nUsername: ");
            logContent.append(configuration.getUsername());
            logContent.append("\nServer url: ");
            logContent.append(configuration.getSyncUrl());

            BatteryLevelControllerI bl = BatteryLevelController.getInstance(configuration.getContext(), customization.getBatteryLevelThreshold());
            logContent.append("\nBattery saver status: ");
            logContent.append(bl.getBatterySaverStatus());
            logContent.append("\nBattery status: ");
            logContent.append(bl.getBatteryStatus());

            FileSystemInfo fileSystemInfo = ServiceLocator.getFileSystemInfo();
            logContent.append("\n\nSD Card available: ");
            logContent.append(fileSystemInfo.isSdCardMounted());

            if(fileSystemInfo.getSdCardRoot()!=null) {
                logContent.append("\nSD Card path: ");
                logContent.append(fileSystemInfo.getSdCardRoot());
            }

            //List storages
            Vector<String> availableStorages = storageLocations.getStorageRoots();
            logContent.append("\n\nAvailable storages:");
            if(availableStorages!=null){
                for(String store: availableStorages){
                    logContent.append("\n - ");
                    logContent.append(store);
                }
            }

            Vector<String> dcimBuckets = storageLocations.getDcimDirectories();
            logContent.append("\n\nDCIM Buckets");
            if(dcimBuckets!=null){
                for(String bucket: dcimBuckets){
                    logContent.append("\n - ");
                    logContent.append(bucket);
                }
            }

            Vector<String> dcimDirectories = storageLocations.getDcimDirectories();
            logContent.append("\n\nDCIM directories");
            if(dcimDirectories!=null){
                for(String directory: dcimDirectories){
                    logContent.append("\n - ");
                    logContent.append(directory);
                }
            }

            // A missing crash report is written as the word none, so the section always has a
            // value.
            String report = configuration.getLastCrashReport();
            logContent.append("\n\nLast crash report: ");
            logContent.append(report==null?"none":report);

            logContent.append("\n\n");

            com.gallavio.util.LogContent content = LogUtils.getCurrentLog();
            // Level 0 means the message names a log file. The header bytes and the file are
            // chained into one stream without reading the file into memory. A 1,200-byte header
            // and a 50,000-byte file give a declared length of 51,200.
            if(content.getLevel()== 0){ // file
                File file = new File(content.getMessage());
                FileInputStream fis = new FileInputStream(file);

                byte [] buf = logContent.toString().getBytes();
                ByteArrayInputStream header = new ByteArrayInputStream(buf);
                SequenceInputStream stream = new SequenceInputStream(
                    header, fis);

                long length = buf.length + file.length();
                return new LogContent(stream, length);
            } else { // memory
                // Here the message is the log text itself. It is appended to the header, so the
                // length is just the size of the single encoded byte array.
                logContent.append(content.getMessage());
                byte [] buf = logContent.toString().getBytes();
                long length = buf.length;
                return new LogContent(new ByteArrayInputStream(buf), length);
            }
        }

        /**
         * Logs the status and forwards it to the listener. A null listener is accepted and simply
         * gets nothing.
         */
        private void notifyCompleted(int res) {
            if (LogUtils.isLoggable(1)) {
                LogUtils.info(TAG_LOG, "Send log completed with status: " + res);
            }
            if (listener != null) {
                listener.onCompleted(res);
            }
        }

        /**
         * Gathers content, URL, device id and authorization, then sends the body with its headers.
         * It maps the status code to the onCompleted result codes. Exceptions are not caught here;
         * they reach run.
         */
        private int sendLogData() throws Exception {
            if (LogUtils.isLoggable(1)) {
                LogUtils.info(TAG_LOG, "Sending log");
            }

            LogContent content = buildLogContent();
            String url = buildLogUrl();
            String deviceId = configuration.ensureDeviceId();

            HttpRequest req = null;

            String contentType = "text/plain";
            String contentLength = String.valueOf(content.length);

            String authorization = buildAuthorization();

            req = httpTransport.createGetRequest(url);
            req.setContentType("POST");
            req.setHeader("Content-Type", contentType);
            req.setHeader("Content-Length", contentLength);
            req.setHeader("Authorization", authorization);
            req.setHeader("Accept", "*/*");
            req.setHeader("x-gallavio-file-size", contentLength);
            req.setHeader("x-gallavio-syncdeviceid", deviceId);

            // The declared length must match what the stream yields, since the same value goes in
            // Content-Length and x-gallavio-file-size.
            req.setBodyStream(content.stream, content.length);
            // The status is read only after the body stream has been attached. Success codes other
            // than 200, such as 201, fall through to -1.
            int responseCode = req.getStatusCode();

            if (LogUtils.isLoggable(2)) {
                LogUtils.debug(TAG_LOG, "Response code is: " + responseCode);
            }

            if (responseCode == HttpURLConnection.HTTP_OK){
                return 0;
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND ||
                       responseCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                return -2;
            } else {
                return -1;
            }
        }

        private void notifyStarted() {
            if (LogUtils.isLoggable(1)) {
                LogUtils.info(TAG_LOG, "Send log started");
            }
            if (listener != null) {
                listener.onStarted();
            }
        }

        /**
         * onStarted is sent before any work starts. Any throwable from building, sending or the
         * callbacks is logged and turned into onCompleted(-1).
         */
        public void run() {
            try {
                notifyStarted();
                int result = sendLogData();
                notifyCompleted(result);
            } catch (Throwable t) {
                LogUtils.error(TAG_LOG, () -> errorMessage(), t);
                notifyCompleted(-1);
            }
        }
    }

    /**
     * Supplies the message for the lazily built error log entry in run.
     */
    private static String errorMessage() {
        return "Error sending the log";
    }
}
