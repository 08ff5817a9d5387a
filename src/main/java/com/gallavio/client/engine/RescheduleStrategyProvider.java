/*
 * Decides whether work of a given size may be rescheduled under a network transfer policy, and how
 * long to wait before each restart.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.BandwidthSaverController;

public interface RescheduleStrategyProvider {

    public enum Strategy {
        NO_RESCHEDULE_STRATEGY,
        BANDWIDTH_RESCHEDULE_STRATEGY,
        TIME_RESCHEDULE_STRATEGY
    }

    public boolean isReschedulable(long size, BandwidthSaverController.NetworkTransferPolicy policy);

    /**
     * The delay is derived from how many restarts have happened.
     */
    public long getRescheduleDelay(int restartCount);
}
