/*
 * Records in one boolean whether any configuration change message arrived while it was subscribed
 * to the event bus. register subscribes and, if the flag is already set, logs a
 * watch-folder-configuration-changed analytics event. unregister unsubscribes and clears the flag.
 */
package com.gallavio.client.controller;

import analytics.monitor.AnalyticsMonitor;
import app.analytics.AnalyticsHolder;
import eventbus.BusListener;
import eventbus.EventBus;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.LogUtils;
import com.gallavio.util.bus.BusMessage;

/**
 * This class records configuration changes and, when registered, sends an
 * analytics event if at least one change has been seen.
 * The registration and deregistration is done manually on demand.
 */
public class WatchFolderConfigListener implements BusListener {

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * Set only by onBusMessage and cleared only by unregister, so it reflects changes seen since
     * the last unregister; a new instance starts false.
     */
    private boolean changed;
    private final AnalyticsMonitor bus;

    public WatchFolderConfigListener() {
        this(AnalyticsHolder.monitor);

    }

    private void markChanged() {
        LogUtils.debugLazy("WatchFolderSelectionScreenController", WatchFolderConfigListener::getChangedMessage);
        changed = true;
    }

    private void notifyChanged() {
        LogUtils.debugLazy("WatchFolderSelectionScreenController", WatchFolderConfigListener::getReportMessage);
        bus.logEvent(Event.WATCHFOLDER_CONF_CHANGED);
    }

    @Override
    public void onBusMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage) {
            markChanged();
        }
    }

    /**
     * The flag is checked after subscribing, so only changes marked before this call and since the
     * last unregister are reported here.
     */
    public void register() {
        EventBus.getInstance().subscribe(Configuration.ConfigurationChangeMessage.class, this);

        if (changed) {
            notifyChanged();
        }
    }

    public void unregister() {
        EventBus.getInstance().unsubscribe(Configuration.ConfigurationChangeMessage.class, this);
        changed = false;
    }

    /**
     * Lets a caller supply the analytics monitor; the public constructor passes
     * AnalyticsHolder.monitor.
     */
    protected WatchFolderConfigListener(AnalyticsMonitor bus) {
        this.bus = bus;
    }

    private static String getChangedMessage() {
        return "Configuration has been changed";
    }

    private static String getReportMessage() {
        return "Auto-Upload configuration changed is reported.";
    }
}
