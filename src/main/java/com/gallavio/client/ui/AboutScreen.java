package com.gallavio.client.ui;

import android.app.Activity;

/**
 * The about page as its controller sees it; each show method makes one of its texts visible.
 */
public interface AboutScreen {

    void showTerms(String termsAndCondition, String phraseText, String phraseTextRegexp,
                   String urlLocalized, String urlLocalizedComponent);

    void showCopyright(String copyright);

    void showBuildTimestamp(String timestampString);

    void showAppVersion(String appVersion);

    Activity getActivity();
}
