/*
 * Asks the user for an email address and acts as the AccountPrefsView that
 * EmailRequestScreenController reads and fills. onCreate binds the email field and the Continue
 * button, then creates the controller with sync capabilities and a profile helper and has it
 * prefill a default email. When the controller calls openNextScreen, the startup flow builds the
 * intent for the screen that follows this one, and this activity finishes. The back key is
 * honoured only while the controller reports the screen as dismissible.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmailRequestScreenController;
import com.gallavio.zefiro.R;

import app.wiring.AppFactory;

import app.screen.AccountPrefsView;

import ui.ToolbarHelper;

public class AndroidEmailRequestScreen
        extends   ScreenBasicFragmentActivity
        implements AccountPrefsView {

    private EditText emailField;
    private EmailRequestScreenController presenter;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID;
    }

    @Override
    public String getEmail() {
        // Returns the raw field text without trimming it.
        return emailField.getText().toString();
    }

    @Override
    public void openNextScreen() {
        // The startup flow gets true and the application context, and it picks the next screen
        // from this screen's id.
        Intent loginIntent = AppFactory.createStartupFlow(true, getApplicationContext()).createIntentForScreen(getScreenId(), this);
        AppFactory.createDefaultSettings().startActivity(this, loginIntent);
        finish();
    }

    @Override
    public void setEmail(String email) {
        emailField.setText(email);
    }

    @Override
    public void onBackPressed() {
        // While the screen is not dismissible, the back press is consumed and nothing happens.
        if(presenter.isDismissible()){
            super.onBackPressed();
        }
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.getInstanceCompat(this);
        Controller controller = appInitializer.getController();

        setContentView(R.layout.actemailrequest);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        emailField = (EditText) findViewById(R.id.emailrequestscreen_lblemail);
        // Combines the text class with the email variation so the keyboard offers an email layout.
        emailField.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        Button btnContinue = (Button) findViewById(R.id.emailrequestscreen_btncontinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                presenter.onContinuePressed();
            }
        });
        // Created after emailField is bound, because setEmail and getEmail read that
        // field.
        presenter = new EmailRequestScreenController(
                this, controller, AppFactory.createSyncCapabilities(getApplicationContext()), AppFactory.createProfileHelper(getApplicationContext()));
        presenter.prefillDefaultEmail();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs in onPostCreate, after onCreate has made this toolbar the support action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.attach(toolbar, this);
    }
}
