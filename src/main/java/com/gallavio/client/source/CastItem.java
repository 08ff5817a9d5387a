package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.StringUtils;

import app.media.plugin.MediaTypePluginRegistry;
import app.sync.refresh.RefreshablePlugin;

import sapi.SapiFactory;

/**
 * Wraps a media item record together with its source, resolving its preview
 * and remote paths.
 */
public class CastItem {

    private StorageRecord record;
    private RefreshablePlugin source;

    private PreviewProvider nameResolver;
    private RemoteItemInfoProvider pathResolver;

    /**
     * Both resolvers need the source's sync source to be a SapiFactory; any other type fails here
     * with ClassCastException.
     */
    public CastItem(StorageRecord record, RefreshablePlugin source, Controller controller) {
        this.record = record;
        this.source = source;
        this.nameResolver = new PreviewProvider((SapiFactory)source.getSyncSource(), controller);
        this.pathResolver = new RemoteItemInfoProvider((SapiFactory)source.getSyncSource(), controller);
    }

    /**
     * Returns the record of the media item.
     * @return
     */
    public StorageRecord getRecord() {
        return record;
    }

    /**
     * Get the mime type associated with the media.
     * @return
     */
    public String getMimeType() {
        String mimetype = record.getString(record.getColumnIndex("mime"));
        if (StringUtils.isNullOrEmpty(mimetype)) {
            // An empty or missing mime value falls back to the mime type of the plugin registered
            // for this record.
            mimetype = MediaTypePluginRegistry.findPluginFor(record).getMimeType();
        }
        return mimetype;
    }

    public String getLocalPath() {
        // Remote media resolve to the first remote URL, or null when none is loaded. Other media
        // resolve to the preview file from getPath.
        if (MediaTypePluginRegistry.findPluginFor(record).isRemote()) {
            String[] remoteUrls = pathResolver.loadRemoteUrls(record, source.getActiveTable());
            return (remoteUrls == null ? null : remoteUrls[0]);
        }
        return getPath();
    }

    /**
     * Retrieve the file used as preview.
     * @return
     */
    public String getPath() {
        return nameResolver.loadPreview(record, source.getActiveTable());
    }

    public RefreshablePlugin getSource() {
        return source;
    }

}
