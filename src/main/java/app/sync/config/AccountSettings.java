package app.sync.config;

/**
 * Read-only account-level options such as interval, Wi-Fi-only, notifications and server address.
 */
public interface AccountSettings {
     String[] getNativeAddressbookAccountTypes();
     int getSyncInterval();
     boolean isContactsSyncSupportsDisplayName();
     boolean isContactsImportEnabled();
     boolean isWbxmlEnabled();
     String getSqliteDbName();
     boolean isContactsEnabled();
}
