package com.gallavio.android.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.screen.DialogView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticationCallback;
import com.gallavio.client.services.ServiceFilters;
import com.gallavio.zefiro.R;

import services.ExternalService;

/**
 * Authentication page of the service named by SERVICE_NAME_PARAM. The done button reloads the
 * services; once the service is authorized the screen closes with RESULT_OK.
 */
public class AndroidServiceAuthenticatorScreen extends ScreenBasicFragmentActivity implements DialogView {

    private ServiceAuthenticationCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller2 = Controller.getInstance();
        ExternalService service = ServiceFilters.findServiceByName(getIntent().getStringExtra("SERVICE_NAME_PARAM"), controller2);
        callback = new ServiceAuthenticationCallback(this, service, controller2.getServices(),
                controller2.getSyncManager(), controller2.getSourceManager());

        setContentView(R.layout.screens3_service_authenticator);
        setTitle(service.getDisplayName());
        WebView webView = (WebView) findViewById(R.id.serviceauth_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(service.getAuthUrl());
        Button done = (Button) findViewById(R.id.serviceauth_btndone);
        done.setOnClickListener(v -> callback.onPositive());
    }

    @Override
    public void finishIfSuccessful(boolean success) {
        if (success) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }
}
