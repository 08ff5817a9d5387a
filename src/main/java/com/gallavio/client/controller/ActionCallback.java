/*
 * Callback with a single no-argument perform action to run.
 */
package com.gallavio.client.controller;

public interface ActionCallback {
    
    public void perform();

}
