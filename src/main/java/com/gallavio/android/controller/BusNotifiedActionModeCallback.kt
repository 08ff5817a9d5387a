/*
 * Posts a shared message on the EventBus singleton when an action mode is created and another when
 * it is destroyed, so listeners can react without holding this callback; the other hooks do
 * nothing.
 */
package com.gallavio.android.controller

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.gallavio.util.bus.BusMessage
import eventbus.EventBus

/**
 * Action mode callback that posts a bus message when an action mode is created or destroyed.
 */
open class BusNotifiedActionModeCallback : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        EventBus.getInstance().sendMessage(ActionModeCreatedBusMessage.instance)
        // Returning false tells Android to abort the action mode, so subclasses that want it shown
        // must override, return true and call super to keep the message.
        return false
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        EventBus.getInstance().sendMessage(ActionModeDestroyedBusMessage.instance)
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    class ActionModeCreatedBusMessage private constructor() : BusMessage() {
        companion object {
            @JvmField
            val instance = ActionModeCreatedBusMessage()
        }
    }

    class ActionModeDestroyedBusMessage private constructor() : BusMessage() {
        companion object {
            @JvmField
            val instance = ActionModeDestroyedBusMessage()
        }

    }

}
