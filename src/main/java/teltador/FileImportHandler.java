/*
 * Imports rows of the external MediaStore files collection into the sync source looked up with
 * plugin id 256. isIncluded is always false, so the base class skips any row it treats as new and
 * passes other rows to the item handler with new items disallowed. isInvalidItem is always false,
 * so rows with zero size or no path are never skipped and never cause a reschedule. The projection
 * lists only the columns the base class reads.
 */
package teltador;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

public class FileImportHandler extends TeltaDorHandler {
    public static final Uri contentUri = MediaStore.Files.getContentUri("external");

    public FileImportHandler(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected boolean isIncluded(Cursor cursor) {
        return false;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID
        };
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected int getPluginId() {
        return 256;
    }

    @Override
    protected boolean isInvalidItem(Cursor cursor) {
        return false;
    }
}
