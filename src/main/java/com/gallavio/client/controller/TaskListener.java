/*
 * Callback for a task's start, cancellation and result (success, waiting or canceled).
 */
package com.gallavio.client.controller;

public interface TaskListener {

    public void onStart();

    public void onResult(Result result);

    public void onCancel();

    enum Result {
        SUCCESS, WAITING, CANCELED
    }
}
