package com.gallavio.transfer;

/**
 * The transfer run of a transfer service; entries that fail are handed to its retry scheduler.
 */
public interface RetryPolicy {
    void execute() throws Exception;
}
