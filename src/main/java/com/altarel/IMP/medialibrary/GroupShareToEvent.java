package com.altarel.IMP.medialibrary;

/**
 * A ShareToEvent of group (event type 2).
 */
public abstract class GroupShareToEvent extends ShareToEvent {
}
