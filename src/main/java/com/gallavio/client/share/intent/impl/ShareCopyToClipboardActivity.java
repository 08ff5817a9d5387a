package com.gallavio.client.share.intent.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import app.platform.ServiceLocator;

/**
 * Share target offered beside the share intent of a link: copies the link, given as the intent's
 * data URI, to the clipboard and closes.
 */
public class ShareCopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri link = getIntent().getData();
        if (link != null) {
            ServiceLocator.copyToClipboard(link.toString());
        }
        finish();
    }
}
