/*
 * Mutable holder of the identity, capabilities and limits the device reports for a sync. Values
 * are put in one at a time through setters, and each stays at its Java default (null, 0 or false)
 * until its setter runs.
 */
package com.gallavio.contacts.syncml.spds;

/**
 * What this device tells the sync server about itself.
 */
public class SyncMlDeviceInfo {

    /**
     * getDeviceId returns the value setDeviceId last stored, or null before any call.
     */
    private String deviceId;
    private String manufacturer;
    private String model;
    private String osVersion;
    private String softwareVersion;
    private String fingerprint;
    /**
     * Stays 0 until setMaxMessageSize runs; the setter stores any int, a negative one included,
     * without a check.
     */
    private int maxMessageSize;
    private boolean utc;
    private boolean supportLargeObjects;
    private boolean supportNumberOfChanges;
    private boolean notifyEnabled;
    /**
     * Like maxMessageSize, both download limits are stored as given with no range check and are 0
     * until set.
     */
    private int maxDownloadItems;
    private int maxDownloadBatch;
    /**
     * False until set, which by setWbxml's comment means plain XML.
     */
    private boolean wbxml;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public void setUtc(boolean utc) {
        this.utc = utc;
    }

    public void setSupportLargeObjects(boolean supportLargeObjects) {
        this.supportLargeObjects = supportLargeObjects;
    }

    public void setSupportNumberOfChanges(boolean supportNumberOfChanges) {
        this.supportNumberOfChanges = supportNumberOfChanges;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public void setMaxDownloadItems(int maxDownloadItems) {
        this.maxDownloadItems = maxDownloadItems;
    }

    public void setMaxDownloadBatch(int maxDownloadBatch) {
        this.maxDownloadBatch = maxDownloadBatch;
    }

    /**
     * Whether the sync messages are sent as WBXML rather than plain XML.
     */
    public void setWbxml(boolean wbxml) {
        this.wbxml = wbxml;
    }
}
