/*
 * Deletes the device copy of a media item to free space and reports whether the item counts as
 * freed. On Android Q and later it deletes through the item's content URI. Earlier versions search
 * each MediaStore URI for the plugin's type for a row whose DATA column equals the item's path.
 * They delete the first such row, or fall back to deleting the file directly.
 */
package app.family;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.ContentAccess;
import com.gallavio.android.source.media.MediaStoreSource;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.io.File;

/**
 * A space saving deletion strategy.
 */
public class SpaceSaverDeleteStrategy implements SpaceSaverController.ItemFilter {

  private Context context;

  public SpaceSaverDeleteStrategy(Context context) {
    this.context = context;
  }

  private boolean deleteLegacy(RefreshablePlugin plugin, StorageRecord itemToFree) {
    String itemPath = MediaMetadataUtils.getItemLocalPath(itemToFree);

    itemPath = stripFileScheme(itemPath);

    Uri[] uris = MediaStoreSource.getUrisForType(plugin);
    // Stops at the first URI whose row is deleted. The file is touched directly only when no row
    // was deleted.
    for (Uri uri : uris) {
      if (deleteMediaRow(itemPath, uri)) {
        return true;
      }
    }
    try {
      File file = new File(itemPath);

      if (file.exists()) {
        return file.delete();
      }

      // Reached only when the file is absent, so a path with no file returns false.
      return file.exists();
    }
    catch (Exception ignored) {
      return false;
    }
  }

  private boolean deleteScopedItem(StorageRecord itemToFree) {
    String uri = MediaMetadataUtils.getItemUri(itemToFree);
    boolean result = false;
    // An empty item URI, or any exception during deletion, leaves the result false.
    if (StringUtils.isNotEmpty(uri)) {
      try {
        Uri itemUri = Uri.parse(uri);

        if (canDelete(itemUri)) {
          result = context.getContentResolver().delete(itemUri, null, null) > 0;
        } else {
          // Item cannot be accessed.
          result = true;
        }
      }
      catch (Throwable ex) {
        Log.errorLazy("AndroidSpaceSaverControllerDeleteStrategy", () -> deleteErrorMessage(),
            ex);
      }
    }
    return result;
  }

  private boolean deleteMediaRow(String itemPath, Uri uri) {
    String[] projection = { MediaStore.MediaColumns._ID };

    // Match on the file path
    String selection = MediaStore.MediaColumns.DATA + "=?";
    String[] selectionArgs = new String[] { itemPath };

    Cursor cur =
        context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

    // A null cursor or one with no rows means the path is not in this collection. An empty cursor
    // is closed before returning.
    if (cur == null) {
      return false;
    } else if (cur.getCount() == 0) {
      cur.close();
      return false;
    }
    // We found the ID. Create the URI.
    cur.moveToFirst();
    // Only the first matching row's id is used. The cursor is closed before the delete runs.
    int rowId = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
    cur.close();
    Uri rowUri = ContentUris.withAppendedId(uri, rowId);
    int result = context.getContentResolver().delete(rowUri, null, null);
    if (result > 0) {
      return true;
    }
    return false;
  }

  private boolean canDelete(Uri uri) {
    return ContentAccess.Companion.create(context).exists(uri);
  }

  private String stripFileScheme(String itemPath) {
    if (itemPath.startsWith("file://")) {
      itemPath = itemPath.replace("file://", "");
    }
    return itemPath;
  }

  @Override
  public boolean accept(RefreshablePlugin type, StorageRecord itemToFree) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return deleteScopedItem(itemToFree);
    } else {
      return deleteLegacy(type, itemToFree);
    }
  }

  private static String deleteErrorMessage() {
    return "Unable to delete item";
  }
}
