package com.gallavio.contacts.sync;

import auth.Credentials;

/**
 * The contacts sync source settings plus the server access Configuration.createContactsSyncConfig
 * fills in: url, user, credentials, nonce, preferred auth type and user agent.
 */
public class ContactsSyncConfig extends SyncSourceConfig {
    public String syncUrl;
    public String username;
    public Credentials credentials;
    public String clientNonce;
    public int preferredAuthType;
    public String userAgent;
}
