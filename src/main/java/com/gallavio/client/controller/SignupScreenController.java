/*
 * Drives the phone-number signup screen through a staged flow. Pressing signup validates the
 * profile on a background thread. Depending on the customization's validation mode, it then waits
 * for an SMS, fetches a CAPTCHA, or starts the externally managed signup thread directly. That
 * thread reports back through onSigningUp, onSignupSucceeded and handleSignupFailure. In SMS mode,
 * a code typed by the user or read from an incoming SMS is then sent for activation on another
 * thread. The signupState and awaitingSmsCode fields are written from these threads and from UI
 * callbacks, and they decide how back presses and incoming SMS messages are handled; storing the
 * account resets the state.
 */
package com.gallavio.client.controller;

import android.content.Context;

import app.platform.FeatureFlags;
import app.platform.ServiceLocator;
import app.screen.AccountView;

import analytics.monitor.AnalyticsMonitor;

import app.analytics.AnalyticsHolder;

import auth.BasicCredentials;
import auth.CredentialsHandler;

import com.gallavio.analytics.constants.Event;
import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.http.HttpRequest;
import com.gallavio.http.HttpRequestFactory;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.platform.DialogManager;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;

import terms.TermsAcceptance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MVC Controller class for <i>Signup</i> screen
 */
public class SignupScreenController extends AbstractAccountScreenController {
    /**
     * Signup progress values held in signupState; this class only compares them for equality, so
     * their numeric order carries no meaning here.
     */
    protected static final int SIGNUP_STARTED = 0;
    protected static final int VALIDATION_DONE = 1;
    protected static final int INSTALLATION_DONE = 2;
    protected static final int SMS_WAIT_STARTED = 3;
    protected static final int SIGNUP_FINISHED = 4;
    /**
     * Asked by CaptchaImageThread for the CAPTCHA URL of the current username.
     */
    private final CaptchaManager captchaManager;
    private Context context;
    private final TermsAcceptance termsService;

    /**
     * Written by the validation, CAPTCHA and signup callbacks, read by handleBack and
     * showWaitMessageIfIdle, and returned to SIGNUP_STARTED by resetSignupState.
     */
    protected int signupState = SIGNUP_STARTED;
    /**
     * Set once the flow expects an activation code; onSmsMessageReceived ignores messages while it
     * is false, and handleBack combines it with SIGNUP_FINISHED to ask before abandoning.
     */
    protected boolean awaitingSmsCode = false;

    //------------------------------------------------------------- Constructor
    public SignupScreenController(Controller controller, AccountView account,
                                  FeatureFlags featureFlags,
                                  CaptchaManager captchaManager, DialogManager dialogManager, Context context,
                                  TermsAcceptance termsService) {
        super(controller, account, featureFlags, dialogManager);

        this.captchaManager = captchaManager;
        this.context = context;
        this.termsService = termsService;
    }

    /**
     * Success and failure of starting the Play services SMS retriever are only logged, so signup
     * continues either way.
     */
    private void startSmsRetriever() {
        SmsRetrieverClient client = SmsRetriever.getClient(context);

        Task<Void> task = client.startSmsRetriever();
        task.addOnSuccessListener(SignupScreenController::onSmsRetrieverStarted);
        task.addOnFailureListener(SignupScreenController::onSmsRetrieverFailed);
    }

    /**
     * Runs activateUser on a new thread so the caller does not wait for it; empty codes start no
     * thread. silent suppresses error toasts, as used for codes read from SMS.
     */
    private void submitCodeAsync(String code, boolean silent) {
        if (StringUtils.isNotEmpty(code)) {
            new Thread(() -> activateUser(code, silent)).start();
        }
    }

    private String extractSixDigitCode(String input) {
        if (StringUtils.isEmpty(input)) {
            return null;
        }

        // Takes the first run of six digits anywhere in the text: "Code 482913 expires" yields
        // "482913", "1234567" yields "123456", and text with no such run yields null.
        Matcher matcher = Pattern.compile("(\\d{6})").matcher(input);
        return (matcher.find()) ? matcher.group() : null;
    }

    private void activateUser(String code, boolean silent) {
        String msisdn = getUser().getUsername();

        try {
            // The progress shown here is cleared in the finally block whatever the outcome.
            showProgress(getResources().getString("signupscreen_message_activating"));
            SapiUtil result = createProfileHelper().activateAccount(msisdn, code);

            // A null result from activateAccount means success, so the signup event is logged and
            // the account saved. A non-null result carries an error code: PRO-1144 selects the
            // invalid-code message and any other code the generic server message.
            if (result == null) {
                trackSignupEvent();
                save();
            } else if (!silent) {
                if ("PRO-1144".equals(result.getErrorCode())) {
                    progressNotifier.showToast(account, getResources().getString("signupscreen_error_message_invalid_code"));
                } else {
                    progressNotifier.showToast(account, getResources().getString("signupscreen_error_message_server"));
                }
            }
        } catch (Exception e) {
            // Exceptions are always logged, but the server error toast appears only for
            // non-silent, user-entered codes.
            Log.error("SignupScreenController", SignupScreenController::activationFailedMessage, e);

            if (!silent) {
                progressNotifier.showToast(account, getResources().getString("signupscreen_error_message_server"));
            }
        } finally {
            clearPendingNotification();
        }
    }
    //---------------------------------------------------------- Private methods

    /*
        Private utility methods
     */
    private static String previousScreenMessage(Controller.ScreenID previousScreenId) {
        return "Cannot show previous screen: " + previousScreenId;
    }

    /**
     * Handed to getPresenter().setTermsTask in onSignupSucceeded; the login success runs it.
     */
    private AcceptTermsAndConditionsTaskI.Result acceptTermsAndConditions() {
        // Subscribes on the RxJava io scheduler and blocks the calling thread in blockingGet until
        // the terms request completes, then maps the outcome to the presenter's result type; an
        // error from the request is rethrown by blockingGet.
        return AcceptTermsResultMapper.toAcceptTermsResult(
                termsService.acceptTermsAndConditions()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .blockingGet()
        );
    }

    private static void onSmsRetrieverStarted(Void unused) {
        Log.info("SignupScreenController", SignupScreenController::smsRetrieverStartedMessage);
    }

    private static void onSmsRetrieverFailed(Exception e) {
        Log.error("SignupScreenController", SignupScreenController::smsRetrieverFailedMessage, e);
    }

    /**
     * Shows the CAPTCHA input and sets SMS_WAIT_STARTED, the state handleBack treats as
     * resettable.
     */
    private void enterSmsWaitState() {
        getUser().showCaptcha();
        signupState = SMS_WAIT_STARTED;
    }

    /**
     * Hides the CAPTCHA input and returns to SIGNUP_STARTED; awaitingSmsCode is left unchanged.
     */
    private void resetSignupState() {
        getUser().hideCaptcha();
        signupState = SIGNUP_STARTED;
    }

    private void startSmsWait() {
        signupState = SMS_WAIT_STARTED;

        // Passing null tells onCaptchaReceived no CAPTCHA is needed, so the signup thread starts
        // at once while the SMS retriever is started alongside it.
        onCaptchaReceived(null);
        startSmsRetriever();
        awaitingSmsCode = true;
    }

    private void trackSignupEvent() {
        getAnalyticsTracker().logEvent(Event.SIGNUP);
    }

    /**
     * Passes goBack into the wipe position of handleSignupFailure, so true resets the signup
     * state.
     */
    protected void showError(String error, boolean goBack) {
        handleSignupFailure(error, false, goBack);
    }

    /**
     * This function must be called by signup thread (managed externally) when
     * the signup connection fails.
     * @param error human readable error
     */
    protected void handleSignupFailure(String error, boolean goBack, boolean wipe) {
        String actionName = "signupFailed";
        Log.verbose("SignupScreenController", () -> logMessage(actionName));
        // Progress is cleared before any error is shown; a null error only logs and, if wipe is
        // set, resets.
        clearPendingNotification();
        if(error != null) {
            showError(error);
        }
        if(wipe) {
            resetSignupState();
        }
    }

    public void onSigningUp() {
        String actionName = "signupStarted";
        Log.verbose("SignupScreenController", () -> logMessage(actionName));
        showProgress(getResources().getString("signup_signing_up"));
    }

    /**
     * Called when signup user successfully created.
     **/
    public void onSignupSucceeded() {
        String actionName = "signupSucceeded";
        Log.verbose("SignupScreenController", () -> logMessage(actionName));

        clearPendingNotification();

        // Only registers the task here; acceptTermsAndConditions blocks when it is later run.
        getPresenter().setTermsTask(this::acceptTermsAndConditions);

        // SIGNUP_FINISHED together with awaitingSmsCode makes handleBack ask for confirmation. In
        // SMS mode the account is saved only after activateUser succeeds, while other modes save
        // at once.
        signupState = SIGNUP_FINISHED;
        // 2: SMS verification mode
        if(2 == customization.getMobileSignupValidationModeDefault()) {
            getUser().showCodeEntry();
            awaitingSmsCode = true;
        } else {
            trackSignupEvent();
            save();
        }
    }

    private SignupThread waitThread;

    public void startSignupThread() {
        String method = "Starting signup thread";
        Log.debug("SignupScreenController", () -> logMessage(method));
        // Each call replaces waitThread with a new thread; an earlier thread is not stopped here.
        waitThread = createSignupThread();
        waitThread.start();
    }

    protected void showPleaseWait() {
        showProgress(getResources().getString("message_please_wait"));
    }

    /**
     * In Signup screen we implement different custom behaviors.
     * On sms wait we reset the registration.
     * @return true if the back action was handled
     */
    public boolean handleBack() {
        // Back first unwinds signup stages. During the CAPTCHA or SMS wait it resets the flow, and
        // after signup while a code is awaited it shows a cancellable dialog handed
        // resetSignupState. Both cases keep the screen open.
        if(signupState == SMS_WAIT_STARTED) {
            resetSignupState();
            return true;
        } else if(signupState == SIGNUP_FINISHED && awaitingSmsCode) {
            progressNotifier.showTimedDialogWithCancel(account, getResources().getString("signupscreen_lblSmsWaitBackMessage"),
                    this::resetSignupState, null, 0l);
            return true;
        }

        // Otherwise the screen closes and the screen reported by getScreenId is shown unless it is
        // UNDEFINED_SCREEN_ID; any exception makes the back action count as unhandled.
        Controller.ScreenID previousScreenId = getScreenId();
        try {
            progressNotifier.closeScreen(getUser());
            if(previousScreenId != Controller.ScreenID.UNDEFINED_SCREEN_ID) {
                progressNotifier.showScreenById(previousScreenId);
            }
            return true;
        } catch(Exception e) {
            Log.warn("SignupScreenController", () -> previousScreenMessage(previousScreenId));
            return false;
        }
    }

    protected void showNetworkError(String error) {
        String method = "CAPTCHA request failed";
        Log.debug("SignupScreenController", () -> logMessage(method));

        // Used for CAPTCHA lookup and download failures: clears progress, shows the error and
        // returns to SIGNUP_STARTED.
        clearPendingNotification();
        showError(error);
        resetSignupState();
    }

    protected void showWaitMessageIfIdle() {
        // Progress is shown only while signupState is SIGNUP_STARTED.
        if(signupState == SIGNUP_STARTED) {
            showProgress(getResources().getString("message_please_wait"));
        }
    }

    protected void onCaptchaReceived(byte[] image) {
        clearPendingNotification();

        // A null image means there is no CAPTCHA step. Any byte array, even an empty one, is shown
        // as the CAPTCHA with the code field cleared, and signup then waits for the user.
        if(image == null) {
            String method = "No need to do CAPTCHA validation, continue with signup";
            Log.info("SignupScreenController", () -> logMessage(method));
            startSignupThread();
        } else {
            String method = "Asking for CAPTCHA token";
            Log.info("SignupScreenController", () -> logMessage(method));
            getUser().setCode("");
            getUser().setCaptchaImage(image);
            enterSmsWaitState();
        }
    }

    protected void continueAfterValidation() {
        // Resets the shared HTTP client before the next stage issues its requests.
        ServiceLocator.getHttpClient().reset();

        signupState = INSTALLATION_DONE;

        // Mode 2 waits for an SMS, mode 1 fetches a CAPTCHA without the invalid-CAPTCHA error, and
        // any other value signs up directly.
        switch (customization.getMobileSignupValidationModeDefault()) {
            case 2:
                // SMS verification
                startSmsWait();
                break;
            case 1:
                // CAPTCHA verification
                startCaptchaThread(false);
                break;
            default:
                startSignupThread();
        }
    }

    /**
     * Fetches the CAPTCHA image, or starts the signup thread when no CAPTCHA is needed
     */
    private class CaptchaImageThread extends Thread {

        /**
         * Decides whether run shows the invalid-CAPTCHA message after fetchCaptchaImage returns
         * false.
         */
        private boolean showInvalidCaptchaError = false;

        public CaptchaImageThread(boolean showInvalidCaptchaError) {
            this.showInvalidCaptchaError = showInvalidCaptchaError;
        }

        @Override
        public void run() {
            showWaitMessageIfIdle();
            String url;
            // IO errors show the network message and any other failure a generic one; both reset
            // the flow through showNetworkError.
            try {
                // Check if a captcha is needed
                url = captchaManager.getCaptchaUrl(account.getUsername());
            } catch (IOException e) {
                Log.error("SignupScreenController", SignupScreenController::captchaUrlIoErrorMessage, e);
                showNetworkError(getResources().getString("login_signin_network_error"));
                return;
            } catch (NotActiveCaptchaException e) {
                // We do not need to get the captcha, proceed with the signup
                onCaptchaReceived(null);
                return;
            } catch (Exception e) {
                Log.error("SignupScreenController", SignupScreenController::captchaUrlErrorMessage,e);
                showNetworkError(getResources().getString("signup_failed_generic_message"));
                return;
            }

            // fetchCaptchaImage returns false after handing the image to onCaptchaReceived, and
            // true after reporting its own error.
            if (!fetchCaptchaImage(url)) {
                if(showInvalidCaptchaError) {
                    showError(getResources().getString("signup_failed_invalid_captcha"));
                }
            }
        }

        /**
         * Downloads the CAPTCHA image and hands it over as a byte array.
         * @return true if the request failed and the error was already reported
         */
        private boolean fetchCaptchaImage(String url) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            HttpRequest request = null;
            InputStream content = null;
            try {
                Log.debug("SignupScreenController", () -> captchaRequestMessage(url));
                request = HttpRequestFactory.getInstance().createPutRequest(url);
                request.setContentType("GET");
                request.execute();

                if (Log.isLoggable(2)) {
                    Log.debug("SignupScreenController", "Response is: " + request.getStatusCode());
                }
                // Only status 200 is read; any other status shows the network error and returns
                // true.
                if (request.getStatusCode() == 200) {
                    content = request.getInputStream();
                    long contentLength = request.getContentLength();
                    int data;
                    // A positive Content-Length reads at most that many bytes and stops early at
                    // end of stream, so a length of 3 over a 5-byte body copies 3 bytes. A length
                    // of 0 reads nothing, leaving an empty array that is still passed on as an
                    // image.
                    if (contentLength > 0) {
                        do {
                            data = content.read();
                            contentLength--;
                            if (data != -1) {
                                byteStream.write(data);
                            }
                        } while ((data != -1) && (contentLength > 0));
                    } else if (contentLength < 0) {
                        // Unknown length: read until the end of the stream
                        do {
                            data = content.read();
                            if (data != -1) {
                                byteStream.write(data);
                            }
                        } while (data != -1);
                    }
                } else {
                    Log.warn("SignupScreenController", "Captcha request failed. Server replied: "
                            + request.getStatusCode() + ", message: "
                            + request.getResponseText());
                    showNetworkError(getResources().getString("login_signin_network_error"));
                    return true;
                }

            } catch (IOException e) {
                Log.error("SignupScreenController", SignupScreenController::captchaFailedMessage, e);
                showNetworkError(getResources().getString("login_signin_network_error"));
                return true;
            } finally {
                // The stream and the request are both closed whatever happened; close errors are
                // ignored so they do not replace the result.
                if(content != null) {
                    try {
                        content.close();
                    } catch (IOException e) {
                    }
                }
                if(request != null) {
                    try {
                        request.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Reached only on status 200 with no IO error.
            onCaptchaReceived(byteStream.toByteArray());
            return false;
        }
    }

    protected void startCaptchaThread(boolean showInvalidCaptchaError) {
        new CaptchaImageThread(showInvalidCaptchaError).start();
    }

    public void setSignupState(int signupState) {
        this.signupState = signupState;
    }
    /**
     * This is called when the "Signup" button is pressed.
     * Take the current signup info and start the signup:
     *      - Perform SAPI validation request
     *      - Get Captcha (if required)
     *      - Start signup procedure
     */
    public void onSignupButtonPressed() {
        String method = "Signup button pressed";
        Log.debug("SignupScreenController", () -> logMessage(method));
        resetServerMode();

        String username = getUser().getUsername();
        String pwd = getUser().getPassword();
        
        // Empty username or password stops here with goBack true, which wipes the signup state
        // through showError.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(pwd)) {
            // Can't sync with an empty username
            showError(getResources().getString("signup_failed_empty_fields_message"), true);
            return;
        } else {
            // Validation and every later stage run off the calling thread.
            new ProfileValidateThread().start();
        }
    }

    /**
     * Returns the user's phone number.
     */
    public String getPhoneNumber() {
        return getUser().getUsername();
    }

    private class ProfileValidateThread extends Thread {
        /**
         * Created at the start of run and used by sendValidateRequest, so run must set it before
         * the request is sent.
         */
        private SapiHandler sapiHandler;

        /**
         * True only when the response holds an error object with code PRO-1113. A malformed error
         * object raises JSONException, which run catches as a Throwable before continuing the
         * flow.
         */
        private boolean hasUsernameExistsError(JSONObject jsonObject) throws JSONException {
            if(jsonObject.has("error")) {
                return "PRO-1113".equals(jsonObject.getJSONObject("error").getString("code"));
            }

            return false;
        }

        /**
         * Any exception from login propagates out, and run then falls back to the error-code
         * handling.
         */
        private void performSapiSync() throws Exception {
            BasicCredentials credentials = new BasicCredentials(getPhoneNumber(), currentPassword(), null);
            CredentialsHandler ch = new CredentialsHandler(credentials);
            SapiSyncClient sapiClient = new SapiSyncClient(Controller.getInstance().getConfiguration(), ch);

            sapiClient.login();
        }

        private JSONObject sendValidateRequest() throws Exception {
            String method = "Performing validate SAPI";
            Log.debug("SignupScreenController", () -> logMessage(method));

            // Builds {"data":{"user":{"phonenumber":...,"password":...}}} from the account and
            // POSTs it to the profile validate endpoint.
            JSONObject userJO = new JSONObject();
            userJO.put("phonenumber", account.getUsername());
            userJO.put("password", account.getPassword());

            JSONObject dataJO = new JSONObject();
            dataJO.put("user", userJO);

            JSONObject bodyJO = new JSONObject();
            bodyJO.put("data", dataJO);

            return sapiHandler.send("profile", "validate",
                    null, null, bodyJO, "POST");
        }

        protected SapiHandler createSapiHandler() {
            return new SapiHandler(configuration, configuration.createCredentialsHandler());
        }

        @Override
        public void run() {
            showPleaseWait();
            sapiHandler = createSapiHandler();

            try {
                JSONObject jsonObject = sendValidateRequest();

                // An existing username is first tried as a login. If the sync succeeds, validation
                // counts as done; otherwise the exception is dropped and the PRO-1113 branch below
                // shows the username-exists message.
                if(hasUsernameExistsError(jsonObject)) {
                    try {
                        performSapiSync();
                        // We will not get this point in case of failed sapi sync
                        onValidationSucceeded();
                        return;
                    } catch (Exception e) {
                    }
                }

                // Known error codes end the flow with a dialog: PRO-1115 for a bad password, and
                // PRO-1106 or PRO-1128 for a bad phone number. Any other code, or no error at all,
                // continues to the next stage.
                JSONObject errorJSON = jsonObject.optJSONObject("error");
                if (errorJSON != null) {
                    String errorCode = errorJSON.getString("code");
                    if ("PRO-1113".equals(errorCode)) {
                        // username exists already
                        clearPendingNotification();
                        ServiceLocator.getDialogManager().showMessage(getUser(),
                                getResources().getString("signup_failed_username_exists"));
                        return;
                    }
                    if ("PRO-1115".equals(errorCode)) {
                        clearPendingNotification();
                        ServiceLocator.getDialogManager().showMessage(getUser(),
                                getResources().getString("signup_failed_bad_password_message"));
                        return;
                    }
                    if ("PRO-1106".equals(errorCode)
                            || "PRO-1128".equals(errorCode)) {
                        clearPendingNotification();
                        ServiceLocator.getDialogManager().showMessage(getUser(),
                                getResources().getString("signup_failed_bad_phone_message"));
                        return;
                    }
                }

                continueAfterValidation();
            } catch (Throwable e) {
                // Any failure, including network or JSON errors, still continues to the next
                // stage.
                continueAfterValidation();
            }
        }

        private static String logMessage(String message) {
            return message;
        }
    }

    /**
     * Used when an existing account's credentials already work: signup is skipped and the account
     * is saved directly.
     */
    protected void onValidationSucceeded() {
        String method = "User is valid, proceeding with client login";
        Log.info("SignupScreenController", () -> logMessage(method));
        signupState = VALIDATION_DONE;
        clearPendingNotification();
        save();
    }

    /**
     * These factory methods can be overridden to substitute the signup thread, analytics monitor
     * and profile helper.
     */
    protected SignupThread createSignupThread() {
        return new SignupThread(getUser(), this);
    }

    protected AnalyticsMonitor getAnalyticsTracker() {
        return AnalyticsHolder.monitor;
    }
    protected ProfileHelper createProfileHelper() {
        return new ProfileHelper(controller);
    }

    public String currentPassword() {
        return getUser().getPassword();
    }

    public AccountView getUser() {
        // The cast holds because the constructor receives the account as an AccountView.
        return (AccountView) account;
    }

    /** Called when the new account has signed in: the signup screen moves on to the next screen. */
    @Override
    public void refresh() {
        super.refresh();
        getUser().openNextScreen();
    }

    public int getSignupState() {
        return signupState;
    }

    private static String activationFailedMessage() {
        return "Failed to activate user";
    }

    private static String smsRetrieverStartedMessage() {
        return "SmsRetriever client successfully started";
    }

    private static String captchaUrlIoErrorMessage() {
        return "Unable to retrieve CAPTCHA url";
    }

    private static String captchaUrlErrorMessage() {
        return "Unable to retrieve CAPTCHA url";
    }

    private static String captchaRequestMessage(String url) {
        return "Requesting CAPTCHA image from: " + url;
    }

    private static String captchaFailedMessage() {
        return "Captcha request failed";
    }

    private static String smsRetrieverFailedMessage() {
        return "Failed to start SmsRetriever client";
    }

    public void onCodeEntered(String input) {
        // Typed codes get feedback: empty input and a missing connection each show a toast and
        // submit nothing, and activation errors are shown to the user.
        if (StringUtils.isEmpty(input)) {
            progressNotifier.showToast(account, getResources().getString("signupscreen_error_message_empty_code"));
            return;
        }

        // When isConnectedOrShowMessage returns false, the input is dropped.
        if (!progressNotifier.isConnectedOrShowMessage(account, getResources().getString("no_connection_toast"))) {
            return;
        }

        submitCodeAsync(input, false);
    }

    public void onSmsMessageReceived(String input) {
        // SMS text is ignored unless a code is awaited; only the first six-digit run is submitted,
        // and activation errors stay silent.
        if (!awaitingSmsCode) {
            return;
        }

        if (StringUtils.isEmpty(input)) {
            return;
        }

        submitCodeAsync(extractSixDigitCode(input), true);
    }

    @Override
    public void saveCurrentAccount() {
        // The customization's default username and password are passed as the icon name and
        // generator id when the account is stored.
        String iconName = customization.getDefaultUsername();
        String generatorId = customization.getDefaultPassword();
        storeAccount(configuration.getSyncUrl(), iconName, generatorId);
    }

    @Override
    protected void storeAccount(String serverUrl, String iconName, String generatorId) {
        super.storeAccount(serverUrl, iconName, generatorId);
        // After the account is stored, the screen returns to SIGNUP_STARTED with the CAPTCHA input
        // hidden.
        resetSignupState();
    }

    public void markSmsWaitActive() {
        // Sets awaitingSmsCode only in SMS mode after signup has finished; this method never
        // clears the flag.
        if (2 == customization.getMobileSignupValidationModeDefault()
                && signupState == SIGNUP_FINISHED) {
            awaitingSmsCode = true;
        }
    }

    private static String logMessage(String message) {
        return message;
    }
}
