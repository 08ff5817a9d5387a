package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.AboutScreen;
import com.gallavio.util.StringUtils;

import java.util.regex.Pattern;

import messages.MessageLookup;

/**
 * Fills the about page: version, build timestamp, copyright and the terms and privacy links.
 */
public class AboutScreenController {

    protected final AboutScreen screen;
    protected final Controller controller;

    public AboutScreenController(AboutScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
    }

    public void init() {
        MessageLookup localization = controller.getLocalization();
        Customization customization = controller.getCustomization();

        String version = localization.getMessage("aboutscreen_version");
        version = StringUtils.replaceAll(version, "${APP_NAME}", localization.getMessage("app_name"));
        screen.showAppVersion(StringUtils.replaceAll(version, "${VERSION}", getAppVersion()));

        // The screen puts the build time in place of ${TIMESTAMP}.
        screen.showBuildTimestamp(localization.getMessage("aboutscreen_build_timestamp"));

        screen.showCopyright(StringUtils.replaceAll(localization.getMessage("aboutscreen_copy_right"),
                "${COPY_RIGHT}", customization.getCopyright()));

        // The terms text links its two phrases: terms of service and privacy policy.
        String terms = localization.getMessage("common_lblTermsAndConditions");
        String privacy = localization.getMessage("common_lblPrivacyPolicy");
        screen.showTerms(terms + "\n" + privacy, Pattern.quote(terms), Pattern.quote(privacy),
                customization.getTermsAndConditionsUrl(), customization.getPrivacyPolicyUrl());
    }

    protected String getAppVersion() {
        return controller.getCustomization().getVersion();
    }
}
