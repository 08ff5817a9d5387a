/*
 * Subclass of Item that sets its media type to Music when constructed.
 */
package com.gallavio.media.model;

public class Track extends Item {

    public Track() {
        super();
        super.setMediatype(MediaType.Music);
    }
}
