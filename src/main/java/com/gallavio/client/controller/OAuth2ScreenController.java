/*
 * Drives an OAuth2 authorization-code login on a promo screen. buildAuthorizationUrl stores a
 * random state and an optional nonce, and the screen loads that URL. handleRedirect and
 * handleRedirectUrl check the returned state, then pass an error to handleAuthError or a code to
 * startTokenRequest. The token exchange runs on its own thread: it posts a form body to the
 * access-token URI, parses and validates the JSON, stores the tokens in configuration and starts a
 * login session. Logout either goes through the logout task or clears tokens directly, and
 * failures lead back to restartAuthentication.
 */
package com.gallavio.client.controller;

import app.http2.ValidationKeyStore;
import app.platform.ServiceLocator;
import app.screen.PromoView;
import app.screen.ScreenNavigator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.http.HttpRequest;
import com.gallavio.http.HttpRequestFactory;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import auth.AuthCallback;

import messages.MessageLookup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import schedulers.MainThreadScheduler;

import codec.Base64Codec;

import schedulers.AppSchedulers;

/**
 * OAuth2 Screen Controller
 */
public class OAuth2ScreenController implements AuthCallback {
    protected static final String logTag = "OAuth2ScreenController";

    protected HttpRequestFactory httpClient;
    protected AuthenticationController authSession;

    //indicate if a request to obtain the access token is still in progress
    private boolean requestInProgress = false;

    /**
     * Static, so it is shared by all instances. The value written by the latest
     * buildAuthorizationUrl is what handleRedirectUrl compares against, and a second controller
     * building a URL replaces it.
     */
    private static String lastState;

    private OAuth2LogoutTask logoutTask;

    protected PromoView screen;
    protected Controller controller;

    protected Configuration configuration;
    protected Customization customization;
    protected ScreenNavigator navigator;
    protected MessageLookup stringProvider;
    protected OnboardingCustomization onboardingCustomization;
    protected SkipWelcomeScreenCustomization skipWelcomeCustomization;

    /**
     * Adds a nonce in buildAuthorizationUrl and checks the id_token in validateTokenResponse; both
     * steps are skipped when it is null or the customization turns nonce validation off.
     */
    private OAuth2NonceValidator nonceValidator;

    /**
     * Set to this in the constructor; restartAuthentication builds the URL through it.
     */
    private AuthCallback authCallback;

    /**
     * Configuration, customization, navigator and string lookup come from the controller argument,
     * but the logout task is given the configuration of Controller.getInstance().
     */
    public OAuth2ScreenController(PromoView screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.navigator = controller.getSyncManager();
        this.stringProvider = controller.getSourceManager();
        onboardingCustomization = controller.getOnboardingCustomization();
        this.skipWelcomeCustomization = controller.getSkipWelcomeScreenCustomization();

        nonceValidator = new OAuth2NonceValidator(customization);
        authCallback = this;

        setHttpClient(HttpRequestFactory.getInstance());

        OAuth2LogoutTask logoutTask = new OAuth2LogoutTask(Controller.getInstance().getConfiguration());
        setLogoutTask(logoutTask);
    }

    /**
     * onTokenResponse calls this after saving tokens and then calls startLogin on the result; this
     * version throws, so login can only continue where a subclass returns a session.
     */
    protected AuthenticationController createSession() {
        throw new NullPointerException();
    }

    /**
     * Runs on the thread started by onLogoutResult. The access token travels in the query string,
     * the same URL text is sent as the body, and the client id and secret go in a Basic header. A
     * 200 is logged as success, 404 and 501 as an HTTP refusal, and any other code as unknown;
     * only IOException is caught.
     */
    private void revokeTokens() {
        LogUtils.debug(logTag, () -> revokingMessage());

        String resource = customization.getOAuth2RevokeTokenUrl() + "?access_token=" + configuration.getAccessToken();

        try {
            byte[] data = resource.getBytes(StandardCharsets.UTF_8);

            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            HttpRequest httpRequest = httpClient.createGetRequest(resource);

            String val = buildBasicAuthHeader();

            httpRequest.setContentType("POST");
            httpRequest.setHeader("Content-Length", String.valueOf(data.length));
            httpRequest.setHeader("Authorization", val);
            httpRequest.setBodyStream(bais, data.length);

            int responseCode = httpRequest.getStatusCode();

            LogUtils.debug(logTag, () -> revokeResponseCodeMessage(responseCode));

            if (responseCode == 200) {
                LogUtils.info(logTag, () -> revokedMessage());
            } else if (responseCode == 404 || responseCode == 501) {
                LogUtils.info(logTag, () -> revokeHttpErrorMessage());
            } else {
                LogUtils.info(logTag, () -> revokeUnknownErrorMessage());
            }
        } catch (IOException e) {
            LogUtils.errorWithCause(logTag, () -> revokeFailedMessage(), e);
        }
    }

    /**
     * Joins client id and secret with a colon and Base64-encodes the bytes in the platform default
     * charset.
     */
    private String buildBasicAuthHeader() {
        String username = customization.getOAuth2ClientId();
        String password = customization.getOAuth2ClientSecret();
        String userPass = username + ":" + password;
        return "Basic " + new String(Base64Codec.encode(userPass.getBytes()));
    }

    /**
     * The throwable is not examined: a failed logout task still clears local data and restarts
     * authentication.
     */
    private void handleLoginFailure(Throwable e) throws Exception {
        logoutAndClearData();
    }

    /**
     * Returns true when the response must be rejected, meaning a non-empty error field or, with
     * nonce validation on, an id_token that fails the nonce or signature check. Returns false for
     * an error-free response, including when validation is off.
     */
    protected boolean validateTokenResponse(JSONObject responseObject) {
        String error = responseObject.optString("error");
        // if there is no error we can validate the nonce and signature
        if (StringUtils.isNullOrEmpty(error)) {
            if (nonceValidator != null && customization.isOAuth2NonceValidationEnabled()) {
                String idToken = responseObject.optString("id_token");
                try {
                    nonceValidator.validate(idToken);
                } catch (OAuth2NonceValidator.InvalidNonceException e) {
                    LogUtils.errorWithCause(logTag, () -> invalidNonceMessage(), e);
                    return true;

                } catch (OAuth2NonceValidator.InvalidSignatureException e) {
                    LogUtils.errorWithCause(logTag, () -> invalidSignatureMessage(), e);
                    return true;
                }
            }
        } else {
            LogUtils.info(logTag, () -> errorMessage(error));
            return true;
        }

        return false;
    }

    /**
     * Runs on the thread from startTokenRequest. A null result (request, I/O or parse failure) and
     * a rejected response both show the network-error toast and restart authentication. Only an
     * accepted response unpauses sync, saves tokens, creates the session and starts its login, and
     * requestInProgress is cleared only after startLogin returns.
     */
    protected void onTokenResponse(String authCode) {
        JSONObject json = requestAccessToken(authCode);

        if (json == null) {
            navigator.showToast(this.screen, stringProvider.getString("status_network_error"));
            restartAuthentication();
        } else {
            if (validateTokenResponse(json)) {
                navigator.showToast(this.screen, stringProvider.getString("status_network_error"));
                restartAuthentication();

                return;
            }

            configuration.setSyncPaused(false);

            saveTokens(json);

            authSession = createSession();

            authSession.startLogin();

            requestInProgress = false;
        }
    }

    /**
     * optString turns missing fields into empty strings. Expiration and last-refresh dates are
     * reset to 0 while expires_in is kept as text, and listeners are notified once after every
     * field is set.
     */
    public void saveTokens(JSONObject responseObject) {
        String token = responseObject.optString("access_token");
        String refreshToken = responseObject.optString("refresh_token");
        String expiresIn = responseObject.optString("expires_in");


        configuration.setAccessToken(token);
        configuration.setRefreshToken(refreshToken);
        configuration.setExpirationDate(0);
        configuration.setLastRefreshDate(0);
        configuration.setExpiresIn(expiresIn);
        configuration.notifyConfigurationChanged();
    }

    public void setHttpClient(HttpRequestFactory httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Shows the invalid-credentials warning first, then the changed-credentials notification
     * through a new NotificationController.
     */
    public void openAccountScreen() {
        AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, screen);
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showChangedCredentials();
    }

    public void setLogoutTask(OAuth2LogoutTask logoutTask) {
        this.logoutTask = logoutTask;
    }

    /**
     * Acts only when the result equals the configured logged-out URL exactly; any other result is
     * ignored. Revocation starts on a new thread only when a revoke URL is configured, and
     * navigation does not wait for it.
     */
    public void onLogoutResult(String result) {
        if (result.equals(customization.getOAuth2LoggedOutUrl())) {
            LogUtils.info(logTag, () -> loggedOutMessage());
            if (StringUtils.isNotNullOrEmpty(customization.getOAuth2RevokeTokenUrl())) {
                new Thread() {
                    @Override
                    public void run() {
                        revokeTokens();
                    }
                }.start();
            }
            navigateAfterLogin();
        }
    }

    /**
     * Clears the in-progress flag and the forced-logout setting before building a new URL, which
     * also renews the stored state. An empty URL skips the web step and navigates on directly.
     */
    public void restartAuthentication() {
        requestInProgress = false;
        configuration.setForcedLogout(false);
        String authUrl = authCallback.buildAuthorizationUrl();
        if (StringUtils.isNotNullOrEmpty(authUrl)) {
            screen.loadAuthorizationUrl(authUrl);
        } else {
            navigateAfterLogin();
        }
    }

    public void showUserDeletedDialog() {
        AutologoutWarningDisplayer.showUserDeletedDialog(controller, screen);
    }

    /**
     * The flag is set before the thread starts, so a redirect that arrives while the exchange is
     * running is ignored by handleRedirectUrl.
     */
    public void startTokenRequest(final String authCode) {
        requestInProgress = true;
        LogUtils.info(logTag, () -> userAuthenticatedMessage());
        new Thread() {
            @Override
            public void run() {
                onTokenResponse(authCode);
            }
        }.start();
    }

    public void showUserDisabledDialog() {
        AutologoutWarningDisplayer.showUserDisabledDialog(controller, screen);
    }

    /**
     * String.matches must cover the whole string, so this holds only when the URL ends with
     * oauth2/OAuth/TermsAndConditions; a trailing query string makes it false.
     */
    public boolean isTermsAndConditionsUrl(String url) {
        return url.matches(".*?oauth2/OAuth/TermsAndConditions");
    }

    /**
     * Only the exact error ts_cs_disagreed is treated as declined terms and moves on to the next
     * screen; any other error is shown and the screen exits.
     */
    public void handleAuthError(final String error) {
        LogUtils.info(logTag, () -> userRefusedMessage());
        if (error.equals("ts_cs_disagreed")) {
            LogUtils.debug(logTag, () -> termsDeniedMessage());
            navigateAfterLogin();
        } else {
            screen.showErrorAndExit(error);
        }
    }

    /**
     * Builds a form-encoded body from the grant type, the code part of authCode and the
     * URL-encoded redirect URI, adding the encoded client id and secret only when credentials
     * travel in the body. Example: authCode "x?code=abc" gives
     * grant_type=authorization_code&code=abc&redirect_uri=…
     */
    protected String buildTokenRequestBody(String authCode, boolean isHighResEnabled) {
        StringBuilder json = new StringBuilder();
        json.append("grant_type=authorization_code");
        json.append("&code=");
        json.append(extractAuthCode(authCode));
        json.append("&redirect_uri=");
        json.append(StringUtils.encodeUrl(customization.getOAuth2RedirectUri()));
        if (isHighResEnabled) {
            json.append("&client_id=");
            json.append(StringUtils.encodeUrl(customization.getOAuth2ClientId()));
            json.append("&client_secret=");
            json.append(StringUtils.encodeUrl(customization.getOAuth2ClientSecret()));
        }
        return json.toString();
    }

    /**
     * Does nothing when there is no screen. Otherwise it closes the screen and notifies
     * configuration listeners. Unless the welcome screen is set to be skipped, it then opens the
     * onboarding or the welcome screen, depending on the onboarding customization.
     */
    public void navigateAfterLogin() {
        if (screen != null) {
            navigator.closeScreen(screen);
            configuration.notifyConfigurationChanged();
            if (!skipWelcomeCustomization.getSkipWelcomeScreen()) {
                if (onboardingCustomization.getUseOnboardingFeatureOriented()) {
                    navigator.showScreenById(Controller.ScreenID.ONBOARDING_SCREEN_ID);
                } else {
                    navigator.showScreenById(Controller.ScreenID.WELCOME_SCREEN_ID);
                }
            }
        }
    }

    /**
     * A false argument does nothing. With stored tokens, the logout task runs on a background
     * scheduler and its outcome is handled on the main thread, and both success and failure end in
     * logoutAndClearData. Without tokens, it only restarts authentication.
     */
    public void logoutIfRequested(boolean activate) {
        if (activate) {
            if (hasStoredTokens()) {
                OAuth2ScreenController screenController = this;
                logoutTask.logout().subscribeOn(AppSchedulers.background()).observeOn(MainThreadScheduler.main())
                        .subscribe(this::logoutAndClearData, e -> screenController.handleLoginFailure(e));
            } else {
                restartAuthentication();
            }
        }
    }

    /**
     * The HTTP client reset and validation-key clearing run on a separate thread that is not
     * awaited, so tokens may be cleared and authentication restarted before they finish.
     */
    public void logoutAndClearData() {
        new Thread() {
            @Override
            public void run() {
                ServiceLocator.getHttpClient().reset();
                ValidationKeyStore.getInstance().clearValidationKey();
            }
        }.start();

        clearTokens();
        configuration.setForcedLogout(false);
        restartAuthentication();
    }

    public void clearTokens() {
        configuration.setAccessToken(null);
        configuration.setRefreshToken(null);
        configuration.setExpirationDate(0);
        configuration.setLastRefreshDate(0);
        configuration.setExpiresIn("0");
        configuration.notifyConfigurationChanged();
    }

    /**
     * Access and refresh tokens must both be non-null and non-empty; one without the other counts
     * as no stored tokens.
     */
    public boolean hasStoredTokens() {
        return configuration.getAccessToken() != null && !configuration.getAccessToken().isEmpty()
                && configuration.getRefreshToken() != null && !configuration.getRefreshToken().isEmpty();
    }

    /**
     * Reads from Controller.getInstance() rather than the stored customization. True puts client
     * id and secret in the form body instead of a Basic Authorization header.
     */
    public boolean isHighResEnabled() {
        return Controller.getInstance().getCustomization().isOAuth2AuthenticationInBody();
    }

    @Override
    public String buildAuthorizationUrl() {
        // A new state is made for each URL, in the range 0 to 99999, and kept in the static field
        // for handleRedirectUrl.
        lastState = String.valueOf(new SecureRandom().nextInt(100000));

        StringBuilder authorizationUrl = new StringBuilder();
        authorizationUrl.append(customization.getOAuth2AuthTokenUri());
        authorizationUrl.append("?response_type=code");
        authorizationUrl.append("&client_id=");
        authorizationUrl.append(customization.getOAuth2ClientId());
        authorizationUrl.append("&redirect_uri=");
        authorizationUrl.append(customization.getOAuth2RedirectUri());
        authorizationUrl.append("&access_type=offline");
        authorizationUrl.append("&scope=");
        authorizationUrl.append(customization.getOAuth2Scope());
        authorizationUrl.append("&state=");
        authorizationUrl.append(lastState);

        if (nonceValidator != null && customization.isOAuth2NonceValidationEnabled()) {
            String nonce = nonceValidator.generateNonce();
            authorizationUrl.append("&nonce=");
            authorizationUrl.append(nonce);
        }
        // &ui=reduced is appended whenever the cached source is not a tablet.
        if (!configuration.getCachedSource().isTablet()) {
            authorizationUrl.append("&ui=reduced");
        }

        // Extra parameters are appended as given, with an & added only when they do not already
        // start with one; a null value adds nothing.
        String groupName = customization.getOAuth2ExtraParameters();
        if (groupName != null) {
            if (!groupName.startsWith("&")) {
                authorizationUrl.append('&');
            }
            authorizationUrl.append(customization.getOAuth2ExtraParameters());
        }

        return authorizationUrl.toString();
    }

    /**
     * Returns everything after the first code=, or the input unchanged. Example:
     * "state=1&code=abc" gives "abc", but "code=abc&x=1" gives "abc&x=1", because the rest of the
     * text is kept.
     */
    public String extractAuthCode(String code) {
        String authToken;
        if (code.contains("code=")) {
            authToken = code.substring(code.indexOf("code=") + 5);
        } else {
            authToken = code;
        }
        return authToken;
    }

    /**
     * Works on the query part of the redirect and returns false while an exchange is in progress.
     * In the first pass, each &-separated piece containing state= must carry the stored state. An
     * empty value returns false, a mismatch ends the scan, and without any matching piece the
     * method returns false. In the second pass, going through the pieces in order, a piece
     * containing error= goes to handleAuthError and a piece containing code= starts the token
     * request; either returns true. Example: with lastState 42, "state=42&code=abc" exchanges abc,
     * while "state=7&code=abc" returns false.
     */
    public boolean handleRedirectUrl(String url) {
        if (requestInProgress) return false;
        if (url != null) {
            String[] addition = StringUtils.split(url, "&");
            boolean stateMatch = false;
            for (String aAddition : addition) {
                if (aAddition.contains("state=")) {
                    int start = aAddition.lastIndexOf("state=") + 6;
                    int lenState = aAddition.length();

                    if (lenState - start == 0) {
                        LogUtils.debug(logTag, () -> stateEmptyMessage());
                        return false;
                    }

                    String state = aAddition.substring(start, lenState);
                    if (!state.equals(lastState)) {
                        LogUtils.debug(logTag, () -> stateMismatchMessage());
                        break;
                    }

                    LogUtils.debug(logTag, () -> stateMatchMessage());

                    stateMatch = true;
                }
            }

            if (!stateMatch) {
                LogUtils.debug(logTag, () -> stateInvalidMessage());
                return false;
            }

            for (String aAddition : addition) {
                if (aAddition.contains("error=")) {
                    // substring(6) drops the first six characters, which equals removing error=
                    // only when the piece starts with it.
                    final String error = aAddition.substring(6);
                    LogUtils.debug(logTag, () -> errorCallbackMessage(error));
                    handleAuthError(error);
                    return true;
                }

                if (aAddition.contains("code=")) {
                    final String authCode = aAddition.substring(aAddition.lastIndexOf("code=") + 5);
                    LogUtils.debug(logTag, () -> authCallbackMessage());
                    startTokenRequest(authCode);
                    return true;
                }
            }
        } else {
            LogUtils.debug(logTag, () -> emptyStringMessage());
            return false;
        }
        return false;
    }

    /**
     * Rejects empty input and, when a redirect URI is configured, any URL that does not start with
     * it. A malformed URL returns false, and so does a URL without a query, because its null query
     * reaches handleRedirectUrl.
     */
    public boolean handleRedirect(String urlStr) {
        if (StringUtils.isNullOrEmpty(urlStr)) return false;

        String qrCodeUrl = customization.getOAuth2RedirectUri();
        if (StringUtils.isNotNullOrEmpty(qrCodeUrl) && !urlStr.startsWith(qrCodeUrl)) return false;

        URL urlParsed;
        try {
            urlParsed = new URL(urlStr);
            return handleRedirectUrl(urlParsed.getQuery());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * The Basic header is always built but set only when credentials are not in the body, so
     * exactly one of body and header carries the client secret. Content-Length is the UTF-8 byte
     * count of the body.
     */
    protected final void writeTokenRequest(String code, HttpRequest httpRequest) throws IOException {
        boolean isHighResEnabled = isHighResEnabled();

        String json = buildTokenRequestBody(code, isHighResEnabled);

        byte[] resource = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream bais = new ByteArrayInputStream(resource);

        StringBuilder basicAuth = new StringBuilder();

        String user = customization.getOAuth2ClientId();
        String pass = customization.getOAuth2ClientSecret();

        String val = user + ":" + pass;
        String base64 = new String(Base64Codec.encode(val.getBytes()));
        basicAuth.append("Basic ").append(base64);

        httpRequest.setContentType("POST");
        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        httpRequest.setHeader("Content-Length", String.valueOf(resource.length));
        if (!isHighResEnabled) {
            httpRequest.setHeader("Authorization", basicAuth.toString());
        }

        httpRequest.setBodyStream(bais, resource.length);
    }

    /**
     * Shows the wait indicator, sends the token request and reads the response into memory. With a
     * known length it reads until that many bytes arrive or the stream ends, and logs a mismatch
     * if bytes are missing. With a negative length it reads to the end of the stream, and with a
     * zero length it reads nothing, which later fails to parse. An IOException from the request
     * returns null, and so does a body that is not a JSON object.
     */
    protected JSONObject requestAccessToken(String authCode) {
        ByteArrayOutputStream stream;
        LogUtils.info(logTag, () -> requestAccessTokenMessage());

        this.screen.showPleaseWait();

        try {
            String resource = customization.getOAuth2AccessTokenUri();
            HttpRequest httpRequest = httpClient.createGetRequest(resource);
            writeTokenRequest(authCode, httpRequest);

            stream = new ByteArrayOutputStream(4096);

            int responseCode = httpRequest.getStatusCode();
            LogUtils.debug(logTag, () -> responseCodeMessage(responseCode));

            try (InputStream input = httpRequest.getInputStream()) {
            long length = httpRequest.getContentLength();

            if (length > 0) {
                LogUtils.infoMessage(logTag, "response length is known " + length);

                int bytesRead = 0;
                int bufferRead = 1024;
                byte[] buffer = new byte[bufferRead];

                do {
                    bytesRead = input.read(buffer);
                    length = length - bytesRead;
                    if (bytesRead != -1) {
                        stream.write(buffer, 0, bytesRead);
                    }
                }
                while ((bytesRead != -1) && (length > 0));

                if (length > 0) {
                    LogUtils.error(logTag, () -> contentLengthMismatchMessage());
                }
            } else if (length < 0) {
                LogUtils.info(logTag, () -> unknownLengthMessage());
                try {
                    int bytesRead = 0;
                    int bufferRead = 1024;
                    byte[] buffer = new byte[bufferRead];
                    do {
                        bytesRead = input.read(buffer);
                        if (bytesRead != -1) {
                            stream.write(buffer, 0, bytesRead);
                        }
                    }
                    while (bytesRead != -1);
                } catch (IOException e) {
                    LogUtils.errorWithCause(logTag, () -> streamEndMessage(), e);
                }
            }
            }

            screen.hidePleaseWait();
        } catch (IOException e) {
            LogUtils.errorWithCause(logTag, () -> failedRequestMessage(), e);
            return null;
        }

        String responseString;
        try {
            responseString = new String(stream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.error(logTag, () -> utf8ErrorMessage());
            // try with different encoding below

            responseString = new String(stream.toByteArray());
        }

        try {
            return new JSONObject(responseString);
        } catch (JSONException e) {
            LogUtils.error(logTag, () -> readTokenErrorMessage());
        }
        return null;
    }

    /**
     * These message builders are passed to the logger as lambdas, so their text is produced only
     * when the logger calls them.
     */
    private static String errorCallbackMessage(String error) {
        return "error onOAuthCallback: " + error;
    }

    private static String authCallbackMessage() {
        return "auth onOAuthCallback";
    }

    private static String responseCodeMessage(int responseCode) {
        return "Response code is: " + responseCode;
    }

    private static String errorMessage(String error) {
        return "Error is: " + error;
    }

    private static String revokeResponseCodeMessage(int responseCode) {
        return "Response code is: " + responseCode;
    }

    private static String loggedOutMessage() {
        return "Logged Out";
    }

    private static String stateEmptyMessage() {
        return "State param is empty and didn't match, exit from authentication";
    }

    private static String stateMismatchMessage() {
        return "State param didn't match, exit from authentication";
    }

    private static String stateMatchMessage() {
        return "State param match, go on with authentication";
    }

    private static String stateInvalidMessage() {
        return "State param is not valid, exit from authentication";
    }

    private static String emptyStringMessage() {
        return "Empty string";
    }

    private static String requestAccessTokenMessage() {
        return "requestAccessToken";
    }

    private static String contentLengthMismatchMessage() {
        return "Content length mismatch";
    }

    private static String unknownLengthMessage() {
        return "response length is unknown (probably chunked encoding)";
    }

    private static String streamEndMessage() {
        return "The end of the stream was reached with an exception ";
    }

    private static String utf8ErrorMessage() {
        return "Cannot convert SAPI response into UTF-8 encoding";
    }

    private static String readTokenErrorMessage() {
        return "Cannot read access token from response";
    }

    private static String failedRequestMessage() {
        return "Failed to request access token";
    }

    private static String invalidNonceMessage() {
        return "OAuth2 token request failed due to invalid nonce";
    }

    private static String invalidSignatureMessage() {
        return "OAuth2 token request failed due to invalid signature";
    }

    private static String revokingMessage() {
        return "Revoking access token";
    }

    private static String revokedMessage() {
        return "Tokens revoked successfully.";
    }

    private static String revokeHttpErrorMessage() {
        return "Tokens not revoked because HTTP bad response.";
    }

    private static String revokeUnknownErrorMessage() {
        return "Tokens not revoked unknown error.";
    }

    private static String revokeFailedMessage() {
        return "Failed to revoke tokens";
    }

    private static String userAuthenticatedMessage() {
        return "userAuthenticated";
    }

    private static String termsDeniedMessage() {
        return "User deny the terms and conditions agreement";
    }

    private static String userRefusedMessage() {
        return "userRefused";
    }
}
