/*
 * Persists one source's settings in the shared Configuration: status, enabled flag, maximum item
 * size, last sync end time, pending origins, first import mode, a version string, and the source's
 * serialized SourceConfig. Each key is a constant plus "-" and the source id, so sources never
 * share keys. loadConfig reads everything once into fields, the setters change fields and mark the
 * object dirty, and storeConfig writes the fields back only while dirty, although the SourceConfig
 * bytes are written on every call. save combines the dirty check with a change notification.
 */
package app.sync.refresh;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.scanner.ImportMode;
import com.gallavio.client.source.scanner.ImportModeTypeConverter;
import com.gallavio.json.JsonParser;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.LogUtils;
import com.gallavio.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This class stores synching information.
 *
 */
public class RefreshablePluginConfig {

    // Customization reference
    protected Customization customization;

    // Configuration reference
    protected Configuration configuration;

    /**
     * For a source with id 2048 this becomes the key "SOURCE_STATUS-2048"; the other keys in this
     * group follow the same constant, dash, id pattern.
     */
    protected static final String CONF_KEY_STATUS = "SOURCE_STATUS";
    protected static final String CONF_KEY_ENABLED = "SYNC_SOURCE_ENABLED";
    private static final String CONF_KEY_MAX_ITEM_SIZE = "MAX_ITEM_SIZE";
    private static final String CONF_KEY_LAST_SYNC_END_TIME = "SERVER_LAST_SYNC_END_TIME";
    private static final String CONF_KEY_PENDING_ORIGINS = "CONF_KEY_PENDING_ORIGINS";
    private static final String CONF_KEY_FIRST_IMPORT_MODE = "CONF_KEY_FIRST_IMPORT_MODE";

    // KEYS for local storage
    protected static final String CONF_KEY_SOURCE_CONFIG = "SOURCE_CONFIG";
    protected static final String SYNC_SOURCE_CONFIG_VERSION = "SYNC_SOURCE_CONFIG_VERSION";

    // configuration values
    protected boolean dirty = false;
    protected String version;
    protected boolean enabled;
    /**
     * 128 is also the default read when no status is stored, and the only value accepted once the
     * status is 159.
     */
    protected int status = 128;

    protected long maxItemSize = 0;

    /**
     * The timestamp when the last sync ended for the source.
     */
    private long lastSyncEndTime = -1;

    /**
     * Stays null until a non-empty stored string is loaded or setPendingOrigins is called, so
     * callers of getPendingOrigins must handle null.
     */
    private List<String> pendingOrigins;

    private ImportMode firstImportMode = ImportMode.None.INSTANCE;

    /**
     * Set only at the end of loadConfig and never cleared in this class, so once loading has
     * finished a second loadConfig call leaves the fields as they are.
     */
    protected boolean loaded = false;

    // The sync source to which the config is referring to
    protected RefreshablePlugin source;

    public RefreshablePluginConfig(RefreshablePlugin source, Customization customization,
                                   Configuration conf) {
        // The flag passed here is not read by the four-argument constructor, so nothing is loaded
        // until loadConfig is called.
        this(source, customization, conf, true);
    }

    private JsonParser createJsonParser() {
        // A new parser is built for each conversion, with the ImportMode adapter registered so
        // that the mode can be written to and read back from JSON.
        return JsonParserImpl.createWithTypeAdapter(ImportMode.class, new ImportModeTypeConverter());
    }

    public void save() {
        // Nothing is written when nothing changed, but listeners are told of a change either way.
        if (dirty) {
            storeConfig();
        }
        configuration.notifyConfigurationChanged();
    }

    public void loadConfig(SourceConfig sconfig) {

        if (loaded) {
            // Already loaded, nothing to do
            return;
        }

        int sourceId = source.getId();

        StringBuffer sb = new StringBuffer()
                .append(SYNC_SOURCE_CONFIG_VERSION).append("-").append(sourceId);

        // Read source config version
        version = configuration.getStringSetting(sb.toString(), null);

        // A null SourceConfig skips the stored bytes entirely, and a failure while reading them is
        // logged without stopping the loading of the remaining settings.
        if (sconfig != null)
        {
            try
            {
                String key = CONF_KEY_SOURCE_CONFIG + sourceId;
                byte[] data = configuration.getBytesSetting(key, null);
                if (data != null) {
                    LogUtils.trace(RefreshablePluginConfig.class.getSimpleName(), () -> dataFoundMessage());
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                    // Fills the caller's SourceConfig in place from the bytes storeSourceConfig
                    // wrote under the same key.
                    sconfig.deserialize(is);
                    is.close();
                }
            } catch (Exception e) {
                LogUtils.error(RefreshablePluginConfig.class.getSimpleName(),
                        "Exception while initializating (reading) of SourceConfig ["
                        + sconfig.getName() + "] " + e.toString());
            }
        }

        StringBuffer buf = new StringBuffer()
            .append(CONF_KEY_STATUS)
            .append("-").append(sourceId);
        status = configuration.getIntSetting(buf.toString(),
            128);

        buf = new StringBuffer()
            .append(CONF_KEY_ENABLED)
            .append("-").append(sourceId);

        // With nothing stored, the customization decides per source id whether the source starts
        // enabled.
        enabled = configuration.getBooleanSetting(buf.toString(),
                customization.isSourceEnabled(sourceId));

        buf = new StringBuffer()
            .append(CONF_KEY_MAX_ITEM_SIZE)
            .append("-").append(sourceId);
        // The current field value is the fallback, so a missing key leaves the size at 0 and,
        // below, the end time at -1.
        maxItemSize = configuration.getLongSetting(buf.toString(), maxItemSize);

        buf = new StringBuffer()
            .append(CONF_KEY_LAST_SYNC_END_TIME)
            .append("-").append(sourceId);
        lastSyncEndTime = configuration.getLongSetting(buf.toString(), lastSyncEndTime);

        buf = new StringBuffer()
            .append(CONF_KEY_PENDING_ORIGINS)
            .append("-").append(sourceId);
        String pendingOriginsString = configuration.getStringSetting(buf.toString(), null);
        // A missing or empty string leaves pendingOrigins unchanged; a stored "a,b" gives a list
        // holding "a" and "b".
        if (StringUtils.isNotEmpty(pendingOriginsString)) {
            pendingOrigins = new Vector<String>();
            String[] origins = StringUtils.split(pendingOriginsString, ",");
            if (origins != null) {
                Collections.addAll(pendingOrigins, origins);
            }
        }

        buf = new StringBuffer()
                .append(CONF_KEY_FIRST_IMPORT_MODE)
                .append("-").append(sourceId);
        // The default is the JSON form of ImportMode.None, so a source with no stored mode parses
        // back to None.
        String defaultMode = createJsonParser().toJson(ImportMode.None.INSTANCE);
        firstImportMode = createJsonParser().fromJson(
                configuration.getStringSetting(buf.toString(), defaultMode),
                ImportMode.class
        );

        version = "5";

        // Set the flag to indicate that the config was loaded
        loaded = true;
    }

    /**
     * Synchronized so that two concurrent stores do not interleave writes and the clearing of
     * dirty.
     */
    public synchronized void storeConfig() {
        int sourceId = source.getId();

        // Runs before the dirty check, so the SourceConfig bytes are rewritten even when no field
        // changed.
        storeSourceConfig();

        if (!dirty) {
            return;
        }

        // Manage local versions
        StringBuffer sb = new StringBuffer()
            .append(SYNC_SOURCE_CONFIG_VERSION).append("-").append(sourceId);

        // Each key below is built exactly as in loadConfig, so a later load reads back the values
        // written here.
        configuration.saveString(sb.toString(), version);

        StringBuffer buf = new StringBuffer()
            .append(CONF_KEY_STATUS)
            .append("-").append(sourceId);
        configuration.saveInt(buf.toString(), getStatus());

        buf = new StringBuffer()
            .append(CONF_KEY_ENABLED)
            .append("-").append(sourceId);
        configuration.saveBoolean(buf.toString(), enabled);

        buf = new StringBuffer()
            .append(CONF_KEY_MAX_ITEM_SIZE)
            .append("-").append(sourceId);
        configuration.saveLong(buf.toString(), getMaxItemSize());

        buf = new StringBuffer()
            .append(CONF_KEY_LAST_SYNC_END_TIME)
            .append("-").append(sourceId);
        configuration.saveLong(buf.toString(), getLastSyncEndTime());

        buf = new StringBuffer()
            .append(CONF_KEY_PENDING_ORIGINS)
            .append("-").append(sourceId);
        // A null or empty list is stored as an empty string, so any earlier stored value for this
        // key is replaced.
        if (pendingOrigins != null && !pendingOrigins.isEmpty())  {
            configuration.saveString(buf.toString(),
                    StringUtils.join(pendingOrigins));
        } else {
            configuration.saveString(buf.toString(), "");
        }

        buf = new StringBuffer()
                .append(CONF_KEY_FIRST_IMPORT_MODE)
                .append("-").append(sourceId);
        configuration.saveString(buf.toString(), createJsonParser().toJson(firstImportMode));

        // Cleared only after every write has been issued; the notification then names this
        // config's source.
        dirty = false;
        configuration.notifyConfigurationChange(source);
    }

    public void storeSourceConfig()
    {
        int sourceId = source.getId();

        SyncSource syncSource = source.getSyncSource();
        // Sources without a SyncSource have no SourceConfig bytes written for them.
        if (syncSource != null) {
            SourceConfig config = syncSource.getConfig();
            try
            {
                String key = CONF_KEY_SOURCE_CONFIG + sourceId;
                ByteArrayOutputStream os = new ByteArrayOutputStream(512);
                DataOutputStream dos = new DataOutputStream(os);
                config.serialize(dos);
                // DataOutputStream writes straight through to the byte array stream, so taking the
                // bytes before closing loses nothing.
                configuration.saveBytes(key, os.toByteArray());
                dos.close();
            } catch (Exception e) {
                LogUtils.errorWithCause(RefreshablePluginConfig.class.getSimpleName(),
                        "Exception while storing SourceConfig ["
                                + config.getName() + "] ", e);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Every setter marks the config dirty even when the new value equals the old one, so the next
     * storeConfig writes all fields.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        dirty = true;
    }

    public ImportMode getImportMode() {
        return firstImportMode;
    }

    public void setImportMode(ImportMode firstImportMode) {
        this.firstImportMode = firstImportMode;
        dirty = true;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Once the source has been deactivated it is not possible to restore
        // its status, only to revert it to the normal state.
        if (!(status == 128) && (this.status == 159)) {
            // We were already deactivated, and we cannot change that.
            return;
        }
        this.status = status;
        dirty = true;
    }

    public long getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(long maxItemSize) {
        this.maxItemSize = maxItemSize;
        dirty = true;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public void setPendingOrigins(List<String> pendingOrigins) {
        // The list is kept by reference, so later changes the caller makes to it are seen here
        // without dirty being set.
        this.pendingOrigins = pendingOrigins;
        dirty = true;
    }

    public long getLastSyncEndTime() {
        return lastSyncEndTime;
    }

    public void setLastSyncEndTime(long lastSyncEndTime) {
        this.lastSyncEndTime = lastSyncEndTime;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void reset()
    {
    }

    public RefreshablePluginConfig(RefreshablePlugin source, Customization customization,
                                   Configuration conf, boolean loadConfiguration) {
        this.source = source;
        configuration = conf;
        this.customization = customization;
    }

    /**
     * Builds the message logged when a stored source config is found.
     */
    private static String dataFoundMessage() {
        return ("Data Found");
    }
}
