/*
 * Base for controllers whose cancel runs a stored Action, then clears the highlight-dismissed flag
 * in the shared configuration and announces the change. Subclasses supply the action and decide
 * through isEnabled whether cancelling applies.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

public abstract class CancellableController {

    Controller controller;
    Configuration configuration;
    Action action;

    public CancellableController(Controller controller, Action action) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.action = action;
    }

    public abstract boolean isEnabled();

    public void cancel(){
        finishCancel();
    }

    /**
     * The action runs before the flag reset and the change notification, so anything reacting to
     * the notification already sees the action's effects.
     */
    void finishCancel(){
        action.run();
        configuration.setHighlightDismissed(false);
        configuration.notifyConfigurationChanged();
    }

    public static class Action{
        Runnable runnable;

        public Action(Runnable runnable) {
            this.runnable = runnable;
        }

        protected void run() {
            runnable.run();
        }
    }
}
