package com.gallavio.client.share.intent.impl;

/**
 * An item to share has no local file, even after its download.
 */
public class LocalContentNotReadyException extends Exception {

    public LocalContentNotReadyException() {
        super("Local content not ready");
    }
}
