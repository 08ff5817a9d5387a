package com.altarel.IMP.medialibrary;

/**
 * A share the user made of one of the library's entities to a participant: a row of the library's
 * share-from table, linking the entity's row and the participant's row.
 */
public abstract class ShareFromEvent extends ShareEvent {

    public static final MediaProperty entityId = new MediaProperty("ENTITYID", 1L);
    public static final MediaProperty participantId = new MediaProperty("PARTICIPANTID", 1L);
}
