package com.gallavio.client.controller;

/**
 * Three Base64 parts of a protected value (data, key and iv), kept as they are given. Readers
 * decode the parts themselves.
 */
public class AppStatus {

    /**
     * A status with empty parts.
     */
    public static final AppStatus DEFAULT = new AppStatus("", "", "");

    public final String encodedData;
    public final String encodedKey;
    public final String encodedIv;

    public AppStatus(String encodedData, String encodedKey, String encodedIv) {
        this.encodedData = encodedData;
        this.encodedKey = encodedKey;
        this.encodedIv = encodedIv;
    }
}
