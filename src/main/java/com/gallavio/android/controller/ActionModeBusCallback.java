/*
 * Abstract action-mode callback that posts a created message and a destroyed message on the shared
 * event bus; subclasses still supply item click handling.
 */
package com.gallavio.android.controller;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import eventbus.EventBus;

public abstract class ActionModeBusCallback implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        EventBus.getInstance().sendMessage(BusNotifiedActionModeCallback.ActionModeCreatedBusMessage.instance);
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false reports that the menu was not changed during prepare.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        EventBus.getInstance().sendMessage(BusNotifiedActionModeCallback.ActionModeDestroyedBusMessage.instance);
    }
}
