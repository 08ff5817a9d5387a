/*
 * Sets up the folders sync source and the table behind it. The constructor builds a FolderTable,
 * makes a SourceConfig with fixed defaults, overlays any serialized config stored under
 * "FOLDERS_SOURCE_CONFIG", and wraps it in a FolderSyncSource. It then registers a FoldersBusProxy
 * on the holder's table so table changes reach the bus. saveConfig writes the source's current
 * config back under the same key that loadConfig reads, so saved settings apply on the next
 * construction.
 */
package com.gallavio.client.source;

import app.mediasource.FolderMediaQuery;
import app.sync.anchor.AnchorState;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Table;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FoldersPlugin {

    private final Configuration configuration;
    private final FolderTable holder;
    private final SyncSource source;

    public FoldersPlugin(Controller controller) {
        this.holder = new FolderTable();
        this.configuration = controller.getConfiguration();

        // The configuration field must already be set here, because createSource calls loadConfig,
        // which reads it.
        this.source = createSource(holder, controller);

        // Create the proxy listener for the holder and register it
        FoldersBusProxy proxy = new FoldersBusProxy(getTable());
        // The proxy listens to the same table that getTable returns, which is holder.getTable2().
        getTable().addListener(proxy);
    }

    /**
     * Opens and clears the table, then always closes it. A failure to clear is only logged and a
     * failure to close is ignored, so the caller cannot tell whether the reset worked.
     */
    private void resetTable(Table table) {
        try {
            table.open();
            table.clearTable();
        } catch(Exception ex) {
            Log.error("FoldersPlugin", "Cannot reset table: " + table.getTableName(), ex);
        } finally {
            try {
                table.close();
            } catch(Exception ex) {}
        }
    }

    public FolderMediaQuery newSourceAdapter() {
        return new FolderMediaQuery(getTable());
    }

    public FolderTable getFolderTable() {
        return holder;
    }

    /**
     * This is the table shared by the bus proxy, the media query adapter and resetSource.
     */
    public Table getTable() {
        return holder.getTable2();
    }

    public SyncSource getSource() {
        return source;
    }

    protected void loadConfig(SourceConfig config) {
        // With the null default, a missing setting leaves config holding the defaults set in
        // createSource.
        byte[] b = configuration.getBytesSetting("FOLDERS_SOURCE_CONFIG", null);
        if (b != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
            try {
                config.deserialize(input);
                input.close();
            } catch (Exception e) {
                // We continue, in case we cannot deserialize we start fresh
                Log.error("FoldersPlugin", "Exception while initializating folders source config", e);
            }
        }
    }

    public void resetSource() {
        // Resets sync anchors and table data
        getSource().getSyncAnchor().reset();
        // The anchor is reset before the table is cleared, and a table failure is only logged, so
        // the anchor can be reset while old rows remain.
        resetTable(holder.getTable2());
    }

    public void saveConfig() {
        // Store source configuration
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(outputStream);
            getSource().getConfig().serialize(dos);
            // Stored under the same key that loadConfig reads at construction.
            configuration.saveBytes("FOLDERS_SOURCE_CONFIG", outputStream.toByteArray());
            // Save the change
            configuration.notifyConfigurationChanged();
            dos.close();
        } catch (Exception ex) {
            Log.error("FoldersPlugin", "Exception while storing folders source config", ex);
        }
    }

    protected SyncSource createSource(FolderTable holder, Controller controller) {
        // These values are only defaults, and loadConfig below may overwrite them with the stored
        // config.
        SourceConfig config = new SourceConfig("folders", "application/*", "folder");
        config.setEncoding("none");
        config.setSyncMode(204);
        config.setSyncAnchor(new AnchorState());

        loadConfig(config);
        return new FolderSyncSource(config, holder, controller);
    }
}
