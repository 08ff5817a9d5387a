/*
 * Subclass of Item that sets its media type to Picture when constructed.
 */
package com.gallavio.media.model;

public class Picture extends Item {

    public Picture() {
        super();
        super.setMediatype(MediaType.Picture);
    }
}
