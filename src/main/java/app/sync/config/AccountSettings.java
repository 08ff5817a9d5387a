package app.sync.config;

/**
 * Read-only contacts sync options from the app's customization: native address book account
 * types, sync interval, contacts flags, WBXML use and database name.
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
