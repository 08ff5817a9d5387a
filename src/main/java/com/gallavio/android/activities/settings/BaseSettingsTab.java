/*
 * Scrollable base for settings tabs, holding the controller, configuration, localized strings and
 * customization that subclasses share.
 */
package com.gallavio.android.activities.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;

import messages.MessageLookup;

/**
 * Base class for all settings tab.
 */
public abstract class BaseSettingsTab extends ScrollView {

    protected Controller controller;
    protected Configuration configuration;
    protected MessageLookup strings;
    protected Customization customization;


    public BaseSettingsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Load all the instances needed to display a general settings tab
     */
    public void loadDependencies(Context context) {
        // The fields stay null until this runs, so subclasses call it before using them, as
        // AndroidSyncSettingsTab does at the start of initView.
        AppInitializer initializer = AppInitializer.getInstanceCompat(context);

        this.controller = initializer.getController();
        this.configuration = initializer.getSettings();

        this.strings = initializer.getLocalization();
        this.customization = initializer.getCustomization();
    }
}
