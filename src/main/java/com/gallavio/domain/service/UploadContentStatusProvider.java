/*
 * Reports a count for the upload content status. It queries the active table of one refreshable
 * source, which is looked up once when the provider is built.
 */
package com.gallavio.domain.service;

import app.mediametadata.MediaMetadataUtils;

import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

public class UploadContentStatusProvider {

    private final RefreshablePlugin settings;

    public UploadContentStatusProvider(SourceRegistry sourceRegistry) {
        // The source is fixed at construction, so later registry changes are not seen.
        // getUploadContentStatus reads that source's active table on each call.
        settings = sourceRegistry.getSourceById(2048);
    }

    public int getUploadContentStatus() {
        return MediaMetadataUtils.countItems("upload_content_status", 2L, settings.getActiveTable());
    }
}
