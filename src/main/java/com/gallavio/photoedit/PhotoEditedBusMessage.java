/*
 * Bus message that carries a photo id and an edited flag. The flag starts as false and can only be
 * changed with setEdited after construction.
 */
package com.gallavio.photoedit;

import com.gallavio.util.bus.BusMessage;

public class PhotoEditedBusMessage extends BusMessage {
    private long photoId;
    private boolean edited;

    public PhotoEditedBusMessage(long photoId) {
        this.photoId = photoId;
    }

    public long getPhotoId() {
        return photoId;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }
}
