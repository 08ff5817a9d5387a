/*
 * Task message for upload events that adds a mutable upload progress value, which is 0 until
 * setUploadProgress is called.
 */
package com.gallavio.client.engine;

public class UploadTaskMessage extends ItemTaskMessage {

    private long uploadProgress;

    public UploadTaskMessage(int eventType, ItemTask itemTask) {
        super(eventType, itemTask);
    }

    public long getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(long uploadProgress) {
        this.uploadProgress = uploadProgress;
    }
}
