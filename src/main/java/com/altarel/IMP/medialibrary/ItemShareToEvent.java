package com.altarel.IMP.medialibrary;

/**
 * A ShareToEvent of item (event type 1).
 */
public abstract class ItemShareToEvent extends ShareToEvent {
}
