package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidAboutScreenController;
import com.gallavio.client.controller.AboutScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Shows the about page; each view stays hidden until the controller calls the matching show
 * method.
 */
public class AndroidAboutScreen extends ScreenActivity implements com.gallavio.client.ui.AboutScreen {

    private AboutScreenController controller;

    private TextView appVersionView;
    private TextView buildTimestampView;
    private TextView copyrightView;
    private TextView termsView;

    @Override
    public Controller.ScreenID getScreenID() {
        return Controller.ScreenID.ABOUT_SCREEN_ID;
    }

    /**
     * The Easter Egg!
     *
     */
    private class EasterEggClickListener implements View.OnClickListener {

        /**
         * Counts down from 10, so the tenth tap on the logo opens the memory game. The counter is
         * never reset, so every later tap opens it again.
         */
        private int clicksLeft = 10;

        @Override
        public void onClick(View v) {
            if (--clicksLeft <= 0) {
                Intent intent = new Intent(AndroidAboutScreen.this, AndroidMemoryScreen.class);
                AndroidAboutScreen.this.startActivity(intent);
            }
        }
        
    }

    // --- UI API
    
    /**
     * Show the terms of use link.
     *
     * @param termsAndCondition the text to be shown.
     * @param phraseText the regular expression used to find the text of the
     *        first link.
     * @param phraseTextRegexp the regular expression used to find the text of
     *        the second link.
     * @param urlLocalized the url of the first link.
     * @param urlLocalizedComponent the url of the second link, the link is not
     *        added when empty.
     */
    @Override
    public void showTerms(String termsAndCondition, 
                          String phraseText, 
                          String phraseTextRegexp, 
                          String urlLocalized,
                          String urlLocalizedComponent) {
        termsView.setText(termsAndCondition);
        termsView.setVisibility(View.VISIBLE);
        
        {
            // Text matched by phraseText becomes a link. With an empty scheme, the URL comes only
            // from the transform filter built on urlLocalized.
            Pattern pattern = Pattern.compile(phraseText);
            Linkify.addLinks(termsView, pattern, "", null, new TermsLinkTransformFilter(urlLocalized));
        }

        {
            // Manages the second link, if present
            if (!urlLocalizedComponent.equals("")) {
                // Only added when urlLocalizedComponent is non-empty; otherwise the first link is
                // the only one.
                Pattern pattern = Pattern.compile(phraseTextRegexp);
                Linkify.addLinks(termsView, pattern, "", null,
                        new ComponentLinkTransformFilter(urlLocalizedComponent));
            }
        }
    }

    /**
     * Show the copyright text
     * @param copyright string with the text to be shown.
     */
    @Override
    public void showCopyright(String copyright) {
        copyrightView.setText(copyright);
        copyrightView.setVisibility(View.VISIBLE);
    }

    /**
     * Show the timestamp built in the application at building time.
     */
    @Override
    public void showBuildTimestamp(String timestampString) {
        SimpleDateFormat buildTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        // substring(2) drops the first two year digits, so the 14-digit yyyyMMddHHmmss string
        // becomes 12 digits in yyMMddHHmmss order.
        String buildTimestamp = buildTimestampFormat.format(com.gallavio.androidsync.BuildInfo.BUILD_TIMESTAMP).substring(2);

        // Every ${TIMESTAMP} in the text is replaced; text without the placeholder is shown
        // unchanged.
        timestampString = StringUtils.replaceAll(timestampString, "${TIMESTAMP}", buildTimestamp);

        buildTimestampView.setText(timestampString);
        buildTimestampView.setVisibility(View.VISIBLE);
    }

    /**
     * Show the application version
     * @param appVersion string containing the application version
     */
    @Override
    public void showAppVersion(String appVersion) {
        appVersionView.setText(appVersion);
        appVersionView.setVisibility(View.VISIBLE);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.actabout);

        // The view fields are set before the controller is created and initialised, since the show
        // methods write to them.
        appVersionView = (TextView)findViewById(R.id.about_appversion);
        buildTimestampView = (TextView)findViewById(R.id.about_buildtimestamp);
        copyrightView = (TextView)findViewById(R.id.about_copyright);
        termsView = (TextView)findViewById(R.id.about_lbltermsandconditions);

        AppInitializer appHolder = AppInitializer.getInstanceCompat(this);
        
        this.controller = new AndroidAboutScreenController(this, appHolder.getController());
        controller.init();
        
        // Each tap on the logo runs the EasterEggClickListener countdown.
        findViewById(R.id.about_imgapplogo).setOnClickListener(new EasterEggClickListener());
    }

    /**
     * Allow the user to navigate backward.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
