/*
 * Item task message that can also carry a full name. It stays null until setFullName and is
 * appended to the base toString.
 */
package com.gallavio.client.engine;

/**
 * Message representing a download task
 */
public class DownloadTaskMessage extends ItemTaskMessage {

    private String fullName;

    public DownloadTaskMessage(int type, ItemTask item) {
        super(type, item);
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String toString() {
        return super.toString() + " fullname " +fullName;
    }
}
