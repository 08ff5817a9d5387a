/*
 * Keeps one view refreshed while attached: attach registers for LabelMembershipBusMessage on the
 * global bus, and destroy unregisters, detaches the refresher and stops it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.LogUtils;

import ui.Refreshable;

import eventbus.GlobalEventBus;

/**
 * Bridges label-membership bus messages to the attached view. The bus listener is handed a
 * PeriodicRefresher, whose worker thread calls reloadCollection on the view.
 */
public class LabelCollectionViewController implements ViewHandler {

    private Refreshable view;

    private LabelMembershipListener busListener;

    private PeriodicRefresher refresher;

    /**
     * Factory returning a new controller behind the ViewHandler interface.
     */
    public static ViewHandler create() {
        return new LabelCollectionViewController();
    }

    public LabelCollectionViewController() {
    }

    /**
     * Runs on the refresher's worker thread, not on the thread that called attach.
     */
    private void refreshView() {
        view.reloadCollection();
    }

    private void registerForMessages() {
        busListener = new LabelMembershipListener();
        // The PeriodicRefresher constructor blocks until its worker is waiting, so the bus
        // registration below only happens once wake-ups cannot be lost.
        refresher = new PeriodicRefresher(() -> LabelCollectionViewController.this.refreshView());
        busListener.setListener(refresher);
        GlobalEventBus.register(LabelMembershipBusMessage.class, busListener);
    }

    private void unregisterFromMessages() {
        // The listener is removed from the bus and detached before the refresher stops, so no
        // later message reaches a stopped worker.
        GlobalEventBus.unregister(LabelMembershipBusMessage.class, busListener);
        busListener.setListener(null);
        PeriodicRefresher currentRefresher = this.refresher;
        if (currentRefresher != null) {
            currentRefresher.stop();
            this.refresher = null;
        }
    }

    @Override
    public void attach(Refreshable newView) {
        // Set before registering because the refresher's task reads it.
        view = newView;
        try {
            // Failures are logged, not rethrown; the view then stays attached without updates.
            registerForMessages();
        } catch (Exception e) {
            LogUtils.errorLazy("LabelCollectionViewController", () -> getRegisterErrorMessage(), e);
        }
    }

    @Override
    public void destroy() {
        try {
            unregisterFromMessages();
        } catch (Exception e) {
            LogUtils.errorLazy("LabelCollectionViewController", () -> getUnregisterErrorMessage(), e);
        }
    }

    private static String getUnregisterErrorMessage() {
        return "The view controller cannot unregister for the messages";
    }

    private static String getRegisterErrorMessage() {
        return "The view controller cannot register for the messages";
    }

}
