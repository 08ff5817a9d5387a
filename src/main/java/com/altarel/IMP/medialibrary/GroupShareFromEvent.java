package com.altarel.IMP.medialibrary;

/**
 * A ShareFromEvent of group (event type 2).
 */
public abstract class GroupShareFromEvent extends ShareFromEvent {
}
