package com.altarel.IMP.exception;

/**
 * Thrown when a transfer needs more free space on the target device than there is; the message
 * gives the number of bytes missing.
 */
public class NotEnoughStorageException extends Exception {

    public NotEnoughStorageException(long missingBytes) {
        super("Not enough storage: " + missingBytes + " more bytes needed");
    }

    /** Tells the user, in the notification bar. */
    public void report() {
        notification.NotificationBar.getInstance().show(getMessage());
    }
}
