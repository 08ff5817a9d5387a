/*
 * Registers as the screen for WEBVIEW_ERROR_SCREEN_ID, fills a fixed layout with the generic error
 * text and the cancel label, and closes itself on tap. It keeps no state, so recreation simply
 * rebuilds the same view.
 */
package com.gallavio.androidsync;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

/**
 * The screen shown for WEBVIEW_ERROR_SCREEN_ID: the generic web page error, with a button that
 * closes it.
 */
public class WebviewGenericError extends AppCompatActivity implements ScreenView {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID;
    }

    @Override
    public android.app.Activity getScreenActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview_generic_error);
        ((TextView) findViewById(R.id.webview_generic_error_message)).setText(R.string.webview_error_message_generic);
        Button close = findViewById(R.id.webview_generic_error_close);
        close.setText(R.string.webview_error_button_cancel);
        // finish() closes only this activity, returning to the screen that opened it; nothing else
        // is reported back.
        close.setOnClickListener(v -> finish());
    }
}
