package com.gallavio.sapi.network.interceptor;

/**
 * The process-wide on/off state of the network interceptors; the contacts sync turns it on and
 * off through ContactsSyncBridge.createInterceptorSwitch.
 */
public final class InterceptorSwitch {

    public static final InterceptorSwitch instance = new InterceptorSwitch();

    private volatile boolean enabled = true;

    private InterceptorSwitch() {
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
