package com.gallavio.contacts.sync;

/**
 * A sync source of items of type T on the device.
 */
public interface SyncSource<T> extends ContactSyncSource {
}
