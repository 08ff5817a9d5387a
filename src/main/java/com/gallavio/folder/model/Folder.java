/*
 * A folder as sent by the server, read by Gson: name, date, expiry, id, magic flag, status, device
 * name and link id.
 */
package com.gallavio.folder.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Folder implements Serializable {

    @SerializedName("name")
    private String name;

    /**
     * Primitive fields such as date, expires, id and magic read as 0 or false when missing from
     * the JSON.
     */
    @SerializedName("date")
    private long date;

    @SerializedName("expires")
    private long expires;

    @SerializedName("id")
    private long id;

    @SerializedName("magic")
    private boolean magic;

    @SerializedName("status")
    private String status;

    @SerializedName("devicename")
    private String deviceName;

    /**
     * Boxed, unlike id, so a missing link id is null rather than 0.
     */
    @SerializedName("linkid")
    private Long linkid;

    public long getDate() {
        return date;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getExpires() {
        return expires;
    }

    public long getId() {
        return id;
    }

    public Long getLinkid() {
        return linkid;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isMagic() {
        return magic;
    }

    /**
     * Only expires, magic and name have setters; the other fields change only through
     * deserialization.
     */
    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setMagic(boolean magic) {
        this.magic = magic;
    }

    public void setName(String name) {
        this.name = name;
    }
}
