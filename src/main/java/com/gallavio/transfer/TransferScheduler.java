package com.gallavio.transfer;

/**
 * Starts a transfer run.
 */
public interface TransferScheduler {
    void schedule();
}
