/*
 * Reads the app version from the installed package's version name, and falls back to the base
 * controller's version when the package cannot be found.
 */
package com.gallavio.android.controller;

import android.content.pm.PackageManager;

import com.gallavio.client.controller.AboutScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AboutScreen;

/**
 * About page controller on Android: the version shown is the installed package's version name.
 */
public class AndroidAboutScreenController extends AboutScreenController {

    public AndroidAboutScreenController(AboutScreen screen, Controller controller) {
        super(screen, controller);
    }

    @Override
    protected String getAppVersion() {
        try {
            // Queries this activity's own package with no flags and takes its versionName.
            return screen.getActivity().getPackageManager()
                    .getPackageInfo(screen.getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup throws, the base class decides the version.
            return super.getAppVersion();
        }
    }
}
