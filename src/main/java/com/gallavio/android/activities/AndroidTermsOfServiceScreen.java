/*
 * Shows the terms of service with clickable links to the terms and privacy pages, plus a checkbox
 * the user must tick before continuing. Continue passes the signup flag to TermsScreenController,
 * and this screen implements acceptTerms and openNextScreen as screen callbacks. acceptTerms runs
 * AcceptTermsTask, which records acceptance on a background thread behind a progress dialog. On
 * success the task either opens the subscription screen for a plan named in the intent or hands
 * back to the presenter; on failure it alerts unless the error is one specific suppressed code
 * pair. With signup_on_accept set, Back returns to the onboarding or welcome screen.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.family.AutoImporter;

import app.wiring.AppFactory;
import app.wiring.LinkSpans;

import app.screen.ScreenClosable;
import app.screen.ScreenNavigator;

import com.gallavio.android.AppInitializer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.client.customization.Customization;
import com.gallavio.sapi.SAPIException;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import ui.ToolbarHelper;

/**
 * Presents the terms of service and privacy policy links to the user, allowing him to accept them to proceed.
 */
public class AndroidTermsOfServiceScreen extends ScreenBasicFragmentActivity implements ScreenClosable {

    private TermsScreenController termsPresenter;
    private ScreenNavigator screenNavigator;
    private OnboardingCustomization onboardingCustomization;
    private SkipWelcomeScreenCustomization skipWelcomeCustomization;
    /**
     * -1 means no progress dialog is open; showProgressDialog stores the id of a new one and
     * dismissProgressDialog resets it.
     */
    private int dialogId = -1;
    private Customization customization;
    /**
     * Controller taken from AppInitializer in onCreate; AcceptTermsTask reads it for the progress
     * message, so it must be set before acceptTerms runs.
     */
    private Controller controller7;
    /**
     * Stays empty when the intent has no extras; otherwise it takes the plan extra.
     */
    private String plan = "";
    /**
     * From the signup_on_accept extra, false when absent; passed to the presenter on continue and
     * changes what Back does.
     */
    private boolean signupOnAccept;

    /**
     * The progress dialog opens in onPreExecute on the UI thread, acceptance blocks on a
     * background thread, and the result is handled back on the UI thread.
     */
    private class AcceptTermsTask extends AsyncTask<Void, Void, Throwable> {

        @Override
        protected Throwable doInBackground(Void... input) {
            // blockingGet waits for the acceptance result on the worker thread; a null error means
            // the terms were accepted.
            Throwable error = AppFactory.createSignupStateTracker(getApplicationContext()).acceptTermsAndConditions()
                    .blockingGet();
            if (error == null) {
                // Uploads held back until the terms were accepted are pending again.
                PendingUploadRepository.getInstance(getApplicationContext()).clearBlockingFlags();
            }

            // Auto-import runs after the acceptance attempt whether it succeeded or failed.
            AutoImporter autoImporter = new AutoImporter(customization);
            autoImporter.runAutoImport();

            return error;
        }

        @Override
        protected void onPostExecute(Throwable error) {
            // On failure the progress dialog closes first; the error is always logged, but whether
            // an alert follows depends on its code.
            if (error != null) {
                Log.error("AndroidTermsOfServiceScreen", () -> acceptTermsErrorMessage(), error);
                dismissProgressDialog();
                if (error instanceof SAPIException) {
                    SAPIException sapiException = (SAPIException) error;
                    // Only the exact pair of code PAPI-0001 with data CBK-0001 is silenced; either
                    // value alone still shows the alert.
                    if ("PAPI-0001".equals(sapiException.getCode()) && "CBK-0001".equals(sapiException.getData())) {
                        // Do not alert on PAPI-0001 / CBK-0001 errors
                        return;
                    }
                }
                AppFactory.getDialogManager().showMessage(AndroidTermsOfServiceScreen.this,
                        AppFactory.getExperiments().getMessage("terms_and_conditions_error_accepting_terms"));
                return;
            } else {

                // Open the subscription screen for the requested plan
                if (!StringUtils.isEmpty(plan) && !plan.equals("notSpecifiedPlan")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("plan", plan);

                    screenNavigator.closeScreen(AndroidTermsOfServiceScreen.this);
                    Controller.ScreenID subscriptionScreen = Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
                    screenNavigator.openScreenClass(screenNavigator.getScreenClass(subscriptionScreen), "postTAndC", null, bundle);
                } else {
                    termsPresenter.onAcceptClicked();
                }

                dismissProgressDialog();
            }
            // Reached only on success, since the error branch returns earlier.
            super.onPostExecute(error);
        }

        /**
         * Dismiss the progress dialog
         */
        private void dismissProgressDialog() {
            // The guard makes closing repeatable: a second call does nothing until another dialog
            // is shown.
            if (dialogId != -1) {
                screenNavigator.closeDialog(AndroidTermsOfServiceScreen.this,
                        dialogId);
                dialogId = -1;
            }
        }

        /**
         * Show progress dialog with message
         */
        private void showProgressDialog(String message) {
            dialogId = screenNavigator.showProgressScreen(AndroidTermsOfServiceScreen.this, message);
        }

        @Override
        protected void onPreExecute() {
            // The progress text is the logging_in_message entry from the controller's message
            // source.
            Controller controller = controller7;
            String key = "logging_in_message";
            MessageLookup resources = controller.getSourceManager();
            String message;
            message = resources.getMessage(key);
            showProgressDialog(message);
            super.onPreExecute();
        }

        private static String acceptTermsErrorMessage() {
            return "Error accepting terms and conditions";
        }
    }

    private void continueToApp() {
        termsPresenter.onContinue(signupOnAccept);
    }

    /**
     * Closes this screen, then shows the feature-oriented onboarding screen when enabled or the
     * welcome screen otherwise, unless the welcome screen is to be skipped altogether.
     */
    private void navigateToStart() {
        screenNavigator.closeScreen(this);
        if (!skipWelcomeCustomization.getSkipWelcomeScreen()) {
            if (onboardingCustomization.getUseOnboardingFeatureOriented()) {
                screenNavigator.showScreenById(Controller.ScreenID.ONBOARDING_SCREEN_ID);
            } else {
                screenNavigator.showScreenById(Controller.ScreenID.WELCOME_SCREEN_ID);
            }
        }
    }

    private void setupTexts() {

        MessageLookup messageLookup = Controller.getInstance().getSourceManager();

        { // intro text
            // ${APP_NAME} in both the intro text and the checkbox text is replaced with the
            // app_name message.
            String tos = messageLookup.getMessage("terms_of_service_intro_text");
            tos = StringUtils.replace(tos, "${APP_NAME}", messageLookup.getMessage("app_name"));

            final TextView info = findViewById(R.id.terms_and_conditions_intro_text);
            info.setText(tos);
        }

        {// check text
            String check = messageLookup.getMessage("terms_of_service_check");
            check = StringUtils.replace(check, "${APP_NAME}", messageLookup.getMessage("app_name"));
            CheckBox checkBox = findViewById(R.id.terms_and_conditions_intro_checkbox);
            checkBox.setText(check);

            // secondary text
            String tos = messageLookup.getMessage("terms_of_service_secondary_text");
            String tosText = messageLookup.getMessage("terms_of_service_terms_of_service");
            String priText = messageLookup.getMessage("terms_of_service_privacy");
            // The secondary text first gets the localized link labels, and those same labels are
            // then found in the text to make them clickable.
            tos = StringUtils.replace(tos, "${TERMS_OF_SERVICE}", tosText);
            tos = StringUtils.replace(tos, "${PRIVACY}", priText);

            final String termsUrl = customization.getTermsAndConditionsUrl();
            final String privacyUrl = customization.getPrivacyPolicyUrl();
            TextView moreInfo = findViewById(R.id.terms_and_conditions_show_more);

            // The terms span is created first and the privacy span is added onto that spannable,
            // so the final text carries both links.
            SpannableString clickableTosSpannable = LinkSpans.toClickableSpannable(tos, tosText,
                    () -> openTermsUrl(termsUrl));

            SpannableString clickablePriSpannable = LinkSpans.addClickableSpan(
                    clickableTosSpannable, tos,
                    priText,
                    () -> openPrivacyUrl(privacyUrl));

            LinkSpans.setLinkText(moreInfo, clickablePriSpannable);

            // buttons
            final Button continueButton = findViewById(R.id.terms_and_conditions_intro_continue);
            // The checkbox is read at click time, so only a ticked box reaches continueToApp.
            continueButton.setOnClickListener(view -> onContinueClicked(checkBox, view));
        }
    }

    private void openTermsUrl(String termsUrl) {
        openUrl(termsUrl);
    }

    private void openPrivacyUrl(String privacyUrl) {
        openUrl(privacyUrl);
    }

    private void onContinueClicked(CheckBox checkBox, View view) {
        if (checkBox.isChecked()) {
            continueToApp();
        } else {
            ToastHelper.showLocalizedToast("terms_of_service_check_to_continue");
        }
    }

    private void openUrl(String url) {
        // Opens the URL in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * AsyncTask.execute has to be called from the UI thread.
     */
    @Override
    public void acceptTerms() {
        // call the task to accept terms and close the page
        new AcceptTermsTask().execute();
    }

    @Override
    public void openNextScreen() {
        // prepare for the screen to close
        Intent next = AppFactory.createStartupFlow(true, getApplicationContext()).apply(getApplicationContext());
        // The startup flow starts and this screen finishes, which takes the terms screen off the
        // back stack.
        AppFactory.createDefaultSettings().startActivity(this, next);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In signup mode Back goes to the start screens instead of the default close.
        if (signupOnAccept) {
            navigateToStart();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read only when extras exist; otherwise plan stays empty and
        // signupOnAccept stays false.
        if (getIntent().getExtras() != null) {
            plan = getIntent().getExtras().getString("plan");
            signupOnAccept = getIntent().getBooleanExtra("signup_on_accept", false);
        }

        AppInitializer initializer = AppInitializer.getInstance();
        customization = initializer.getCustomization();
        controller7 = initializer.getController();

        onboardingCustomization = controller7.getOnboardingCustomization();
        skipWelcomeCustomization = controller7.getSkipWelcomeScreenCustomization();

        Controller controller = initializer.getController();
        screenNavigator = controller.getSyncManager();
        MessageLookup messageLookup = controller.getSourceManager();

        termsPresenter = new TermsScreenController(controller, AppFactory.createSignupStateTracker(getApplicationContext()));

        // The layout must be set before setupTexts looks up its views.
        setContentView(R.layout.acttermsofservice);
        termsPresenter.setScreen(this, messageLookup.getMessage("common_lblTermsAndConditions"));
        setupTexts();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null checks guard against the presenter not yet being built in onCreate; onResume
        // hands this screen to the presenter on every resume.
        if (termsPresenter != null) {
            termsPresenter.onPause();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.attach(toolbar, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (termsPresenter != null) {
            termsPresenter.onViewCreated(this);
        }
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID;
    }
}
