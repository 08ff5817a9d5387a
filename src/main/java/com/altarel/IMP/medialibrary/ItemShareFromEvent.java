package com.altarel.IMP.medialibrary;

/**
 * A ShareFromEvent of item (event type 1).
 */
public abstract class ItemShareFromEvent extends ShareFromEvent {
}
