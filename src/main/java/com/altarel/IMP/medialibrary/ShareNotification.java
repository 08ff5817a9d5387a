package com.altarel.IMP.medialibrary;

/**
 * A kind of notification the library's notification table stores.
 */
public abstract class ShareNotification extends Notification {
}
