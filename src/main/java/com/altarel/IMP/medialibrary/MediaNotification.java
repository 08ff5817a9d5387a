package com.altarel.IMP.medialibrary;

/**
 * A kind of notification the library's notification table stores.
 */
public abstract class MediaNotification extends Notification {
}
