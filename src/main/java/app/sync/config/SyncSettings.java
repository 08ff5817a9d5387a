package app.sync.config;

import com.gallavio.contacts.sync.SyncSourceConfig;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;

import devinf.DevInf;

/**
 * Contacts sync settings that sync code reads and writes: the native address book, login state,
 * server DevInf, device id and info, client nonce and byte settings.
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
