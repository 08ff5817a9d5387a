/*
 * Each getter returns the last value its setter stored; the stack starts as US and the
 * notification config as null.
 */
package com.swrve.sdk.config;

import com.swrve.sdk.SwrveNotificationConfig;

/**
 * Stand-in for the Swrve SDK's configuration; it only holds the values set.
 */
public class SwrveConfig {

    private SwrveStack selectedStack = SwrveStack.US;
    private SwrveNotificationConfig notificationConfig;

    public void setSelectedStack(SwrveStack stack) {
        this.selectedStack = stack;
    }

    public SwrveStack getSelectedStack() {
        return selectedStack;
    }

    public void setNotificationConfig(SwrveNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public SwrveNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }
}
