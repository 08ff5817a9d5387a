package com.altarel.IMP.medialibrary;

/**
 * A share of an entity a participant made to the user: a row of the library's share-to table,
 * linking the entity's row and the participant's row.
 */
public abstract class ShareToEvent extends ShareEvent {

    public static final MediaProperty entityId = new MediaProperty("ENTITYID", 1L);
    public static final MediaProperty participantId = new MediaProperty("PARTICIPANTID", 1L);
}
