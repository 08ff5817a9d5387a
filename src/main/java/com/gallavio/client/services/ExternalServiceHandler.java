/*
 * Wraps server calls for external services: revoking an authorization, saving a service token,
 * activating an import and reading service descriptions. It also removes a label share through the
 * label work scheduler. Every server call goes through callSapi, which builds a new SapiHandler
 * from the configuration for each request. The three write operations turn an error body into a
 * SapiException with the server's code, message and details. They map request exceptions to
 * SapiException subclasses: not supported, payment required, no connection, and unknown for JSON
 * faults. The read operations wrap any failure in an IOException. activateImport calls getService
 * to decide whether an "already importing" error can be ignored.
 */
package com.gallavio.client.services;

import app.platform.ServiceLocator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import services.ExternalService;

public class ExternalServiceHandler {

    /**
     * Read once from the controller; it supplies credentials for every request and the device type
     * for the reads.
     */
    private Configuration configuration;

    public ExternalServiceHandler(Controller controller) {
        configuration = controller.getConfiguration();
    }

    /**
     * source must be non-null; its id selects where the label share is removed.
     */
    public void removeShare(Label todelete, AbstractSource source) {
        ServiceLocator.getLabelWorkScheduler()
                .removeLabelShare(todelete, source.getId());
    }

    public void revokeAuthorization(ExternalService service) throws SapiException {
        // The log text is built lazily, only when info logging is enabled.
        LogUtils.infoLazy("ExternalServiceHandler", () -> revokingMessage());

        JSONObject response;
        try {
            // For example, a service named "photos" posts to "externalservice/photos" with
            // operation "revoke" and no body.
            response = callSapi("externalservice/" + service.getName(), "revoke", null, null, null, "POST");
            // The SapiException thrown here matches none of the catch clauses below, so it reaches
            // the caller unchanged.
            if (SapiUtil.hasError(response)) {
                SapiUtil sapiUtil = SapiUtil.fromResponse(response);
                throw new SapiException(sapiUtil.getErrorCode(), sapiUtil.getErrorMessage(), sapiUtil.getErrorDetails());
            }
        } catch (NotSupportedCallException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> revokeNotSupportedMessage(), e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> revokePaymentMessage(), e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> revokeConnectionMessage(), e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> revokeParseMessage(), e);
            throw new SapiException.Unknown();
        }
    }


    public void updateServiceToken(JSONObject tokenData) throws SapiException {
        LogUtils.infoLazy("ExternalServiceHandler", () -> updatingTokenMessage());
        JSONObject response;
        try {

            JSONObject payload = new JSONObject();
            // The token data is sent wrapped as {"data": tokenData}.
            payload.put("data", tokenData);
            LogUtils.traceLazy("ExternalServiceHandler", () -> updateRequestMessage(payload));

            response = callSapi("externalservice/authorization", "save", null, null, payload, "POST");
            if (SapiUtil.hasError(response)) {
                SapiUtil sapiUtil = SapiUtil.fromResponse(response);
                throw new SapiException(sapiUtil.getErrorCode(), sapiUtil.getErrorMessage(), sapiUtil.getErrorDetails());
            }
        } catch (NotSupportedCallException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> updateNotSupportedMessage(), e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            // Unlike the other failures in this method, payment-required is rethrown without being
            // logged.
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> updateConnectionMessage(), e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> updateParseMessage(), e);
            throw new SapiException.Unknown();
        }
    }


    public void activateImport(ExternalService service) throws SapiException, IOException {
        LogUtils.infoLazy("ExternalServiceHandler", () -> activatingImportMessage(service));
        JSONObject response;
        try {
            response = callSapi("externalservice/" + service.getName() + "/import", "activate", null, null, null, "POST");
            if (SapiUtil.hasError(response)) {
                SapiUtil sapiUtil = SapiUtil.fromResponse(response);
                throw new SapiException(sapiUtil.getErrorCode(), sapiUtil.getErrorMessage(), sapiUtil.getErrorDetails());
            }
        } catch (NotSupportedCallException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> activateNotSupportedMessage(), e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> activationPaymentMessage(service), e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> activationConnectionMessage(service), e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> activationParseMessage(service), e);
            throw new SapiException.Unknown();
        } catch (SapiException e) {
            // An "already importing" error is swallowed when the service is indeed importing
            if (!e.getCode().equals("EXT-SRV-1015")
                    || !getService(service.getName()).getImportStatus()
                    .equals("importing")) {
                throw e;
            }
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> alreadyImportingMessage(), e);
        }
    }

    /**
     * Protected factory; a new handler is created for each call rather than reused.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration,
                configuration.createCredentialsHandler());
    }

    public Vector<ExternalService> getServices() throws IOException {
        Vector<ExternalService> result = new Vector<ExternalService>();
        try {
            // Query parameters are "key=value" strings; only the device type is sent, so the
            // server returns the full list.
            Vector getParameters = new Vector();

            // "desktop" or "mobile", depending on the cached source's isDesktop flag.
            String operatingSystemTitle = configuration.getCachedSource().isDesktop() ?
                    "desktop" : "mobile";

            getParameters.addElement(
                    "devicetype=" + operatingSystemTitle);

            JSONObject response = callSapi(
                    "externalservice",
                    "get",
                    getParameters,
                    null, null, "GET");

            // With org.json, getJSONObject throws when "data" is absent, which the catch below
            // turns into an IOException.
            JSONObject data = response.getJSONObject("data");
            if (data != null) {
                JSONArray servicesJson = data
                        .getJSONArray("services");
                // Each array entry is parsed in turn; a failure in any one entry discards the
                // whole list.
                for (int i = 0; i < servicesJson.length(); i++) {
                    result.add(ExternalServiceConverter.parseService(servicesJson.getJSONObject(i)));
                }
            }

        } catch (Throwable t) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> identityMessage("Failed to retrieve services"), t);
            throw new IOException("Failed to retrieve services");
        }
        return result;
    }

    public ExternalService getService(String serviceName) throws IOException {
        // The name is checked before the try, so this IllegalArgumentException reaches the caller
        // instead of being wrapped in an IOException.
        if (StringUtils.isNullOrEmpty(serviceName)) {
            throw new IllegalArgumentException("Service name mus tno be null nor empty");
        }

        try {
            Vector getParameters = new Vector();
            String operatingSystemTitle = configuration.getCachedSource().isDesktop() ?
                    "desktop" : "mobile";

            // Sends servicename first and devicetype second, for example "servicename=photos" and
            // "devicetype=mobile".
            getParameters.addElement("servicename=" + serviceName);
            getParameters.addElement("devicetype=" + operatingSystemTitle);

            JSONObject response = callSapi(
                    "externalservice",
                    "get",
                    getParameters,
                    null, null, "GET");

            JSONObject data = response.getJSONObject("data");

            if (data == null) {
                // This IOException is itself caught below, logged a second time and replaced by a
                // new IOException with the same text.
                LogUtils.errorLazy("ExternalServiceHandler", () -> retrievingServiceMessage("Failed to retrieve service"));
                throw new IOException("Failed to retrieve service");
            }

            // Here "data" is parsed as a single service, while getServices reads the "services"
            // array inside it.
            return ExternalServiceConverter.parseService(data);
        } catch (Throwable t) {
            LogUtils.errorLazyWithCause("ExternalServiceHandler", () -> retrievingServiceFailedMessage("Failed to retrieve service"), t);
            throw new IOException("Failed to retrieve service");
        }
    }


    /**
     * Single point through which every server request passes; subclasses can override it to change
     * how requests are sent.
     */
    protected JSONObject callSapi(String resource,
                                  String operation,
                                  Vector<String> getParameters,
                                  Hashtable extraHeaders,
                                  JSONObject payload,
                                  String method) throws JSONException, IOException {
        SapiHandler sapiHandler = createSapiHandler();
        return sapiHandler.query(resource, operation, getParameters, extraHeaders, payload, method);
    }

    /**
     * Bus message carrying one flag that reports whether labels changed.
     */
    public static class LabelChangeMessage extends BusMessage {
        private boolean changed;

        public LabelChangeMessage(boolean changed) {
            this.changed = changed;
        }

        public boolean isChanged() {
            return changed;
        }
    }
    /**
     * Log text suppliers for the lazy LogUtils calls; several failure paths share the same
     * wording.
     */
    private static String alreadyImportingMessage() {
        return "Server response says it is already importing. Do not propagate the exception";
    }

    private static String identityMessage(String param) {
        return param;
    }

    private static String retrievingServiceMessage(String message) {
        return message;
    }

    private static String retrievingServiceFailedMessage(String message) {
        return message;
    }

    private static String revokePaymentMessage() {
        return "Failed to revoke service authorization";
    }

    private static String revokeConnectionMessage() {
        return "Failed to revoke service authorization";
    }

    private static String revokeParseMessage() {
        return "Failed to revoke service authorization";
    }

    private static String revokingMessage() {
        return "Revoking service authorization";
    }

    private static String revokeNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String updatingTokenMessage() {
        return "Updating service token";
    }

    private static String updateNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String updateConnectionMessage() {
        return "Failed update item name";
    }

    private static String updateParseMessage() {
        return "Failed update item name";
    }

    /**
     * Reports only the number of top-level fields; the payload built in updateServiceToken has
     * just "data", so this reads "1 field(s)".
     */
    private static String updateRequestMessage(JSONObject payload) {
        return "Update request with " + payload.length() + " field(s)";
    }

    private static String activateNotSupportedMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String activationPaymentMessage(ExternalService service) {
        return "Failed to activate import for service " + service.getName();
    }

    private static String activationConnectionMessage(ExternalService service) {
        return "Failed to activate import for service " + service.getName();
    }

    private static String activationParseMessage(ExternalService service) {
        return "Failed to activate import for service " + service.getName();
    }

    private static String activatingImportMessage(ExternalService service) {
        return "Activating import for service " + service.getName();
    }
}
