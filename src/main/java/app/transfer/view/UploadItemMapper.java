/*
 * Converts a pending upload record into an upload task. The task carries the record's item id,
 * source id and manual flag, the shared controller and curation info provider, and an interrupt
 * condition from TransferFactory chosen by the record's flags. It also gets content validation, an
 * upload client and a media API object obtained from AppFactory for each record.
 */
package app.transfer.view;

import app.transfer.ItemConverter;

import app.wiring.AppFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PluginItemUploadTask;

public class UploadItemMapper implements ItemConverter<PluginItemUploadTask, PendingUpload> {

    private final Controller controller;
    private final CurationInfoProvider curationInfoProvider;

    public UploadItemMapper(Controller controller, CurationInfoProvider curationInfoProvider) {
        this.controller = controller;
        this.curationInfoProvider = curationInfoProvider;
    }

    @Override public PluginItemUploadTask map(PendingUpload pending) {
        // Content validation is requested for the record's own source id, so each task validates
        // against its source.
        return new PluginItemUploadTask(pending.getItemId(),
                pending.getRefreshableId(),
                pending.isManual(),
                controller,
                TransferFactory.uploadInterruptCondition(pending),
                curationInfoProvider,
                AppFactory.createContentValidation(pending.getRefreshableId()),
                AppFactory.createUploadClient(), AppFactory.createMediaSapi());
    }
}
