package app.core.upload;

import android.content.Context;

import app.montage.MontageCurator;

/**
 * Curation info for the items the upload service sends, as UploadWorker's MontageCurator gives it.
 */
public class UploadProgressListener extends MontageCurator {

    public UploadProgressListener(Context context) {
        super(context);
    }
}
