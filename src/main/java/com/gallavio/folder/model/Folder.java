package com.gallavio.folder.model;

import ag.c_2;

import java.io.Serializable;

/**
 * Numeric and flag fields are primitives, so unset ones read as 0 or false, never null. Only
 * linkid is boxed and can be null. Only expires, magic and name have setters.
 */
@SuppressWarnings("unused")
public class Folder implements Serializable {

    @c_2("name")
    private String name;

    @c_2("date")
    private long date;

    @c_2("expires")
    private long expires;

    @c_2("id")
    private long id;

    @c_2("magic")
    private boolean magic;

    @c_2("status")
    private String status;

    @c_2("devicename")
    private String deviceName;

    @c_2("linkid")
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
