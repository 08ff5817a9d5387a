/*
 * Subclass of Item that sets its media type to File when constructed.
 */
package com.gallavio.media.model;

public class File extends Item {

    public File() {
        super();
        super.setMediatype(MediaType.File);
    }
}
