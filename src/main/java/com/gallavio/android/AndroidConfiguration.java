package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import app.platform.ClientInfo;
import app.platform.ServiceLocator;
import app.sync.refresh.SourceRegistry;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.rx.RxConfiguration;

import codec.Base64Codec;

import app.analytics.AnalyticsHolder;

/**
 * AndroidConfiguration class. Utility methods to store and retrieve program configuration data in a
 * persistent way. All the values are stored in the SharedPreferences.
 */
public class AndroidConfiguration extends Configuration {

    /**
     * Private preferences file "fnblPref" holds every setting.
     */
    private SharedPreferences preferences;

    /**
     * One shared editor: writes made without commit stay pending until a later commit or
     * persistSettings.
     */
    private SharedPreferences.Editor editor;

    /**
     * Built on first request and reused afterwards.
     */
    private SyncMlDeviceInfo deviceInfo;

    private RxConfiguration rxConfiguration;

    /**
     * Return the type of the current native addressbook
     * @return the type of the current native addressbook. If not set then null is returned.
     */
    public String getNativeAddressbookType() {
        return getStringSetting("CONF_KEY_NATIVE_ADDRESSBOOK_TYPE", null);
    }

    /**
     * Return the name of the current native addressbook
     * @return the name of the current native addressbook. If not set then null is returned.
     */
    public String getNativeAddressbookName() {
        return getStringSetting("CONF_KEY_NATIVE_ADDRESSBOOK_NAME", null);
    }

    /**
     * Get the native addressbook availability value
     * @return the stored availability value, 2 if it is not set
     */
    public int getNativeAddressbookAvailable() {
        // Defaults to 2 when never stored. setNativeAddressbook writes 1 (set) or 0 (cleared).
        int ret = getIntSetting("CONF_KEY_NATIVE_ADDRESSBOOK_AVAILABLE",
                2);
        return ret;
    }

    /**
     * Get a boolean indicating if the native addressbook is set
     * @return true if both the name and the type of the native addressbook are set, false otherwise.
     */
    public boolean isNativeAddressbookSet() {
        // True only when both the name and the type are stored.
        return getNativeAddressbookName() == null || getNativeAddressbookType() == null
                ? false
                : true;
    }

    /**
     * Constructor
     */
    public AndroidConfiguration(Context context, Customization customization,
            SourceRegistry sourceRegistry) {

        super(customization, sourceRegistry, context);

        preferences = context.getSharedPreferences("fnblPref", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    @Override
    protected String getRawSetting(String key) {
        return preferences.getString(key, null);
    }

    /**
     * set the current selected addressbook
     * @param name the name of selected addressbook
     * @param type the type for the given addressbook
     */
    public void setNativeAddressbook(String name, String type) {
        // A null name marks the address book as unavailable (0) and keeps the old name and type.
        if (name != null) {
            saveString("CONF_KEY_NATIVE_ADDRESSBOOK_TYPE", type);
            saveString("CONF_KEY_NATIVE_ADDRESSBOOK_NAME", name);
            setNativeAddressbookAvailable(1);
        } else {
            setNativeAddressbookAvailable(0);
        }
        notifyConfigurationChanged();
    }

    /**
     * Set the native addressbook availability
     * @param available
     */
    public void setNativeAddressbookAvailable(int available) {
        saveInt("CONF_KEY_NATIVE_ADDRESSBOOK_AVAILABLE", available);
    }

    @Override
    public String getClientId() {
        // The client id is the user agent prefix, a space, then the version string.
        StringBuffer id = new StringBuffer(
                ((AndroidCustomization) customization).getUserAgentPrefix());
        id.append(" ").append("28.0.2.20220218");
        return id.toString();
    }

    /**
     * Returns the information describing this device, building it on first use.
     *
     * @return the device information
     */
    @Override
    public SyncMlDeviceInfo getDeviceIdStore() {
        // Once built, later changes to customization or the device id are not reflected.
        if (deviceInfo != null) {
            return deviceInfo;
        }

        deviceInfo = new SyncMlDeviceInfo();
        deviceInfo.setManufacturer(android.os.Build.MANUFACTURER);
        deviceInfo.setModel(android.os.Build.MODEL);
        deviceInfo.setOsVersion(android.os.Build.VERSION.CODENAME + "(" + android.os.Build.VERSION.SDK_INT + ")");
        deviceInfo.setSoftwareVersion("28.0.2.20220218");
        deviceInfo.setFingerprint(android.os.Build.FINGERPRINT);
        // A missing device id is generated here and kept in the field for later calls.
        if (deviceId == null) {
            deviceId = generateDeviceId();
        }
        deviceInfo.setDeviceId(deviceId);
        // 65536 = 64 * 1024.
        deviceInfo.setMaxMessageSize(65536);
        deviceInfo.setUtc(true);
        deviceInfo.setSupportLargeObjects(true);
        deviceInfo.setSupportNumberOfChanges(true);
        deviceInfo.setNotifyEnabled(customization.isNotificationEnabled());

        // Only when the model equals "GT-I9000" (case-insensitive) are both download limits
        // lowered to 50.
        if ("GT-I9000".equalsIgnoreCase(getCachedSource().getModel())) {
            if (Log.isLoggable(1)) {
                Log.info("AndroidConfiguration",
                        "Lowering download limits to 50 on GT-I9000");
            }
            deviceInfo.setMaxDownloadItems(50);
            deviceInfo.setMaxDownloadBatch(50);
        }

        return deviceInfo;
    }

    /**
     * Return the RxConfiguration instance.
     * @return the RxConfiguration backed by the preferences
     */
    @Override
    public synchronized RxConfiguration getRxConfiguration() {
        // Synchronized, so concurrent callers share one instance backed by the same preferences.
        if (rxConfiguration == null) {
            rxConfiguration = RxConfiguration.create(preferences).setEnabled(true);
        }
        return rxConfiguration;
    }

    @Override
    public String getDeviceName() {
        String deviceId = ensureDeviceId();
        if (deviceId == null) {
            return deviceId;
        }

        // replaceAll treats the prefix as a regex: with prefix "fac-", "fac-1234" becomes "1234".
        // Regex metacharacters in a prefix are interpreted, not matched literally.
        return deviceId.replaceAll(((AndroidCustomization) customization).getDeviceIdPrefix(),
                "");
    }

    /**
     * Saves a byte array into a setting key preserving the data structure
     *
     * @param key
     * @param bytes
     */
    @Override
    public void saveBytes(String key, byte[] bytes) {
        storeBytes(key, bytes, true);
    }

    /**
     * Stores a byte array into a setting key preserving the data structure
     *
     * @param key
     * @param bytes
     * @param commit synchronously commit changes if (commit == true), asynchronously otherwise 
     */
    @Override
    public void storeBytes(String key, byte[] bytes, boolean commit) {
        // Null or empty arrays store nothing, so the previous value remains. Other arrays are
        // stored as Base64 text.
        if (bytes != null && bytes.length > 0) {
            String base64 = new String(Base64Codec.encode(bytes));
            storeString(key, base64, commit);
        }
    }

    /**
     * Stores the given String value associated with the given key.
     * @param key
     * @param value if the value is null, a String is stored with the null reference.
     * @param commit synchronously commit changes if (commit == true), asynchronously otherwise 
     */
    @Override
    protected void storeString(String key, String value, boolean commit) {
        editor.putString(key, value);

        // With commit false, the value waits in the shared editor until something commits it.
        if (commit) {
            editor.commit();
        }
    }

    /**
     * Returns true when called from the main thread.
     */ 
    @Override
    protected boolean shouldRunAsync() {
        // Compares loopers to detect the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
    
    /**
     * Persist the configuration settings
     */
    @Override
    public void persistSettings() {
        editor.commit();
    }

    @Override
    protected boolean hasSetting(String key) {
        return preferences.contains(key);
    }

    @Override
    protected String generateDeviceId() {
        final StringBuilder identifier = new StringBuilder();

        // The hardware serial is used only below API 28. The id is serial + Android id, then the
        // prefix in front: prefix "P", serial "S1", Android id "A2" give "PS1A2".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            final String serial = Build.SERIAL;
            if (StringUtils.isValid(serial)) {
                identifier.append(serial);
            } else {
                AnalyticsHolder.monitor.logEvent(Event.HW_SERIAL_NUMBER_NOT_FOUND);
            }
        }

        final String androidID = getAndroidId();
        if (StringUtils.isValid(androidID)) {
            identifier.append(androidID);
        } else {
            AnalyticsHolder.monitor.logEvent(Event.ANDROID_ID_NOT_FOUND);
        }

        // With neither source available, the id becomes "ts" plus the current time, so two calls
        // give different ids.
        if (identifier.length() == 0) {
            identifier.append("ts");
            identifier.append(System.currentTimeMillis());
        }

        identifier.insert(0, ((AndroidCustomization) customization).getDeviceIdPrefix());
        return identifier.toString();
    }

    @Override
    protected ClientInfo createSource() {
        return ServiceLocator.getDeviceInfo();
    }

    @Override
    public byte[] getBytesSetting(String key, byte[] defaultValue) {
        byte[] result = defaultValue;
        // A missing key returns the default unchanged. Stored values are decoded from Base64.
        String encoded = getRawSetting(key);
        if (encoded != null) {
            result = Base64Codec.decode(encoded);
        }
        return result;
    }

}
