package app.sync.config;

import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;

import devinf.DevInf;

/**
 * Sync state, flags and key-value storage that sync code reads and writes, including retry count,
 * last error, status and policy.
 */
public interface SyncSettings {
    byte[] readBytes(String key, byte[] def);
    int getNativeAddressbookAvailable();
    String getUsername();
    void setNativeAddressbookAvailable(int value);
    boolean isNativeAddressbookSet();
    String getAccountType();
    boolean isForceServerCapsRequest();
    String getDeviceId();
    String getAccountName();
    boolean isEnabled();
    DevInf getServerDevInf();
    SyncSourceConfig getSyncConfig();
    boolean isLoggedIn();
    void setNativeAddressbook(String name, String type);
    void putBytes(String key, byte[] value);
    void setClientNonce(String clientNonce);
    SyncMlDeviceInfo getSyncMlDeviceInfo();
    void setEnabled(boolean enabled);
}
