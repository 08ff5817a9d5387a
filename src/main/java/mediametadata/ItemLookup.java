/*
 * Static helpers that look up, compare, update and delete media item records in a storage Table,
 * and that read record columns such as paths, upload status, origin, owner and client properties.
 * Most lookups open the table, build a FilterCriteria with one or more conditions, select a
 * RecordCursor, take the first or all records, and close the cursor in a finally block; an
 * IOException is logged and turned into null, zero or an empty result. Higher-level helpers chain
 * these: GUID and id conversions loop over single-record lookups, and removal may reset a local
 * item's sync columns and copy it into a second table before deleting it by key. Client properties
 * live as a JSON array of name/value objects in one text column. The only shared state is a fixed
 * code-to-id map filled once in the static block. Log messages come from small private builders
 * passed to the logger as lambdas.
 */
package mediametadata;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import app.media.plugin.MediaTypePluginRegistry;

import common.Optional;

public class ItemLookup {

    /**
     * Maps code strings to media ids. Only the static block below writes it, once at class
     * loading, and only getMediaIdByCode reads it.
     */
    private static final HashMap<String, Long> mediaIdByCode = new HashMap<>();

    static {
        mediaIdByCode.put("MED-1016", 5L);
        mediaIdByCode.put("MED-1017", 4L);
        mediaIdByCode.put("MED-1021", 7L);
    }

    /**
     * Null-aware inequality: two nulls count as equal and a single null as different. A non-null a
     * is compared with equals, so a = "x" and b = null gives true.
     */
    private static boolean stringsDiffer(String a, String b) {
        if (a == null && b == null) return false;
        if (a == null) return true;
        return !a.equals(b);
    }

    /**
     * Checks if two Longs differ, handling nulls
     */
    private static boolean longsDiffer(Long a, Long b) {
        if (a == null && b == null) return false;
        if (a == null || b == null) return true;
        // Compares the unboxed values, so two separate Long objects that both hold 7 count as
        // equal; == on the boxes would not promise that.
        return a.longValue() != b.longValue();
    }

    /**
     * True when both are null, or when paths, name, size, mime, remote url and exported flag match.
     */
    public static boolean isSameItem(StorageRecord tuple, StorageRecord other) {
        if (tuple == null && other == null) {
            return true;
        }
        if (tuple == null || other == null) {
            return false;
        }
        // Column positions come from the first record only and are reused on the second, so both
        // records must share one column layout.
        int thumbnailIndex = tuple.indexOf("thumbnail_path");
        int previewIndex = tuple.indexOf("preview_path");
        int itemPathIndex = tuple.indexOf("item_path");
        int nameIndex = tuple.indexOf("name");
        int sizeIndex = tuple.indexOf("size");
        int mimeIndex = tuple.indexOf("mime");
        int remoteUrlIndex = tuple.indexOf("item_remote_url");
        int exportedIndex = tuple.indexOf("exported");
        // The first differing field ends the check with false. Size goes through longsDiffer and
        // every other field through stringsDiffer; paths and name are read with getText, while
        // mime, remote URL and exported flag are read with getString.
        return !(stringsDiffer(tuple.getText(thumbnailIndex), other.getText(thumbnailIndex))
                || stringsDiffer(tuple.getText(previewIndex), other.getText(previewIndex))
                || stringsDiffer(tuple.getText(itemPathIndex), other.getText(itemPathIndex))
                || stringsDiffer(tuple.getText(nameIndex), other.getText(nameIndex))
                || longsDiffer(tuple.getLong(sizeIndex), other.getLong(sizeIndex))
                || stringsDiffer(tuple.getString(mimeIndex), other.getString(mimeIndex))
                || stringsDiffer(tuple.getString(remoteUrlIndex), other.getString(remoteUrlIndex))
                || stringsDiffer(tuple.getString(exportedIndex), other.getString(exportedIndex)));
    }

    /**
     * Returns the first record whose key matches, or null when nothing matches or the select
     * throws IOException. The table is opened before each query, and the cursor is closed in
     * finally with any close exception ignored. GUID-by-id lookups, client property setting,
     * removal by key and allItemsUploaded all rely on it.
     */
    public static StorageRecord getItemByKey(Object key, Table table) {
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.select(new FilterCriteria(key));
            if (cursor.hasMoreElements()) {
                return cursor.nextElement();
            }
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> tuplesFetchFailedMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Wraps the id in a one-element Vector to reuse the batch lookup. A missing record is skipped
     * by the batch, which then returns an empty vector, so this gives null.
     */
    public static String getGuidById(Long itemId, Table table) {
        Vector<Long> ids = new Vector<>(1);
        ids.add(itemId);
        Vector<String> guids = getGuidsByIdVector(ids, table);
        if (guids != null && !guids.isEmpty()) {
            return guids.get(0);
        } else {
            return null;
        }
    }

    /**
     * One key lookup per id. A missing record is logged and skipped, so the result can be shorter
     * than ids, and positions no longer line up with the input once any id is missing. Unlike
     * getGuidsByIds, null or empty GUIDs are kept. The guid column index is read once from the
     * table, before the loop.
     */
    public static Vector<String> getGuidsByIdVector(Vector<Long> ids, Table t) {
        Vector<String> guids = new Vector<>(ids.size());
        int guidIndex = t.getColumnIndex("guid");
        for (Long id : ids) {
            StorageRecord tuple = getItemByKey(id, t);
            if (tuple == null) {
                Log.info("MediaMetadataUtils",
                        () -> nullTupleMessage());
                continue;
            }
            String guid = tuple.getString(guidIndex);
            guids.add(guid);
        }
        return guids;
    }

    /**
     * Same loop as getGuidsByIdVector, but it returns an ArrayList and drops empty GUIDs. For ids
     * [1, 2, 3] where 2 has no record and 3 has an empty guid, the result holds only the guid of
     * 1.
     */
    public static List<String> getGuidsByIds(List<Long> ids, Table t) {
        List<String> guids = new ArrayList<>();
        int guidIndex = t.getColumnIndex("guid");
        for (Long id : ids) {
            StorageRecord tuple = getItemByKey(id, t);
            if (tuple == null) {
                Log.info("MediaMetadataUtils",
                        () -> nullTupleMessage2());
                continue;
            }
            String guid = tuple.getString(guidIndex);
            if (StringUtils.isNotEmpty(guid)) {
                guids.add(guid);
            }
        }
        return guids;
    }

    /**
     * Delegates with a single condition on the name column; the first matching record wins.
     */
    public static StorageRecord findItemByName(String name, Table t) {
        return findFirstItemByFields(new String[]{"name"}, new Object[]{name}, t);
    }

    /**
     * columns and values are parallel arrays. Each pair adds a condition on that column's index,
     * so values needs at least columns.length entries. The cursor's first element is returned
     * directly; an IOException gives null.
     */
    public static StorageRecord findFirstItemByFields(String[] columns, Object[] values, Table t) {
        RecordCursor cursor = null;
        try {
            t.open();
            FilterCriteria criteria = t.newCriteria();
            for (int i = 0; i < columns.length; i++) {
                criteria.addCondition(t.getColumnIndex(columns[i]), true, 0, values[i]);
            }
            cursor = t.select(criteria);
            return cursor.nextElement();
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> tupleFetchFailedMessage2(), e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static StorageRecord findItemById(long id, Table t) {
        return findItemByGuid(String.valueOf(id), t);
    }

    /**
     * Writes the whole record through updateNotify, passing notify on. Any exception, not only
     * IOException, is logged and reported as false.
     */
    public static boolean updateItemTable(StorageRecord tuple, Table t, boolean notify) {
        try {
            t.open();
            t.updateNotify(tuple, notify);
            return true;
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> updateItemFailedMessage(), e);
            return false;
        }
    }

    /**
     * A null uri returns null before the table is touched. Otherwise the item_uri column is
     * matched against uri.toString(), and the first match or null is returned.
     */
    public static StorageRecord findItemByUri(Uri uri, Table t) {
        if (uri == null) return null;
        RecordCursor cursor = null;
        try {
            t.open();
            FilterCriteria criteria = t.newCriteria();
            criteria.addCondition(t.getColumnIndex("item_uri"), false, 0, uri.toString());
            cursor = t.select(criteria);
            if (cursor.hasMoreElements()) {
                return cursor.nextElement();
            }
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> uriLookupFailedMessage(uri), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Single-column form of findFirstItemByFields.
     */
    public static StorageRecord findFirstItem(String property, Object value, Table t) {
        RecordCursor cursor = null;
        try {
            t.open();
            FilterCriteria criteria = t.newCriteria();
            criteria.addCondition(t.getColumnIndex(property), true, 0, value);
            cursor = t.select(criteria);
            return cursor.nextElement();
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> tupleFetchFailedMessage(), e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The criteria are built before the try, so an exception from newCriteria or getColumnIndex
     * reaches the caller. Only an IOException from select is logged and turned into null.
     */
    public static StorageRecord findItemByGuid(String guid, Table t) {
        FilterCriteria criteria = t.newCriteria();
        criteria.addCondition(t.getColumnIndex("guid"), true, 0, guid);
        RecordCursor cursor = null;
        try {
            cursor = t.select(criteria);
            StorageRecord tuple = null;
            if (cursor.hasMoreElements()) {
                tuple = cursor.nextElement();
            }
            return tuple;
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> itemIdMissingMessage(guid), e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * One findItemByGuid call per guid. GUIDs with no record are skipped, so the list of ids can
     * be shorter than the input. The result is a Vector typed as List.
     */
    public static List<Long> getIdsByGuids(List<String> guids, Table table) {
        List<Long> ids = new Vector<>(guids.size());
        int idIndex = table.getColumnIndex("id");
        for (String guid : guids) {
            StorageRecord tuple = ItemLookup.findItemByGuid(guid, table);
            if (tuple != null) {
                ids.add(tuple.getLong(idIndex));
            }
        }
        return ids;
    }

    /**
     * Gives null when the guid has no record, otherwise that record's id.
     */
    public static Long findIdByGuid(String guid, Table t) {
        List<String> guids = new Vector<>();
        guids.add(guid);

        List<Long> ids = getIdsByGuids(guids, t);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Builds a new record that holds only the original key and sets the one named column on it,
     * then updates the table with this patch instead of the full record. The passed record itself
     * is not changed. Any exception is logged and reported as false.
     */
    public static boolean updateItemField(StorageRecord tuple, String property, Object value, Table t) {
        StorageRecord patch = t.newRecordWithKey(tuple.getKey());
        patch.setString(t.getColumnIndex(property), value);
        try {
            t.open();
            t.update(patch);
            return true;
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> updateItemFailedMessage2(), e);
            return false;
        }
    }

    /**
     * If item_path or item_uri looks local, the caller's record is reset in place and inserted
     * into the secondary table; then the primary record is deleted by key. Exceptions are logged
     * and swallowed, so the caller gets no failure signal.
     */
    public static void removeItem(StorageRecord tuple, Table table, Table secondaryTable) {
        String itemName = tuple.getString(tuple.indexOf("name"));
        Log.info("MediaMetadataUtils", () -> removingItemMessage(itemName));
        try {
            table.open();
            secondaryTable.open();
            Object itemKey = tuple.getKey();
            // The insert comes before the delete. If the insert throws, the delete is skipped and
            // the original record stays in the primary table.
            if (isLocalItem(tuple)) {
                resetItemForSync(tuple);
                secondaryTable.insert(tuple);
            }
            table.delete(itemKey);
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> removeFailureMessage(tuple), e);
        }
    }

    /**
     * Selects by key and hands the record to removeItem. No match does nothing, a null element is
     * logged as severe, and any exception is logged.
     */
    public static void removeItemById(Long itemId, Table table, Table secondaryTable) {
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.select(table.criteriaForKey(itemId));
            if (cursor.hasMoreElements()) {
                StorageRecord tuple = cursor.nextElement();
                if (tuple != null) {
                    removeItem(tuple, table, secondaryTable);
                } else {
                    Log.severe("MediaMetadataUtils",
                            () -> missingItemMessage(itemId));
                }
            }
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> findItemErrorMessage(itemId), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Batch form of removeItem: nothing is written here. It appends an operation with code 0 and
     * the reset record for the secondary table, and an operation with code 2 and the key for the
     * primary table; the caller must run both vectors. The record is reset at once, even though
     * the writes come later.
     */
    public static void collectRemovalOps(StorageRecord tuple, Table table, Table secondaryTable,
                                         Vector<Table.TableOperation> deleteOps,
                                         Vector<Table.TableOperation> insertOps) {
        String itemName = tuple.getString(tuple.indexOf("name"));
        Log.info("MediaMetadataUtils", () -> removingItemMessage2(itemName));
        try {
            Object itemKey = tuple.getKey();
            if (isLocalItem(tuple)) {
                resetItemForSync(tuple);
                insertOps.addElement(secondaryTable.new TableOperation(0, tuple));
            }
            deleteOps.addElement(table.new TableOperation(2, itemKey));
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> removeFailureMessage2(tuple), e);
        }
    }

    /**
     * Full-record update with notification turned on.
     */
    public static boolean updateItem(StorageRecord tuple, Table table) {
        return updateItemTable(tuple, table, true);
    }

    /**
     * Wraps a single name/value object in a new array. setClientPropertyValue uses it when the
     * record has no client properties yet.
     */
    private static JSONArray buildClientProperty(SupportedClientProperty property, String value) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(buildPropertyObject(property, value));
        return jsonArray;
    }

    private static JSONObject buildPropertyObject(SupportedClientProperty property, String value) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", property.getPropertyName());
        jsonObject.put("value", value);
        return jsonObject;
    }

    /**
     * Three steps: read the record by key, set the property in memory, then write the whole record
     * back with notification.
     */
    public static void setClientProperty(Long itemId, Table table, SupportedClientProperty property, String value) {
        StorageRecord tuple = getItemByKey(itemId, table);
        setClientPropertyValue(tuple, property, value);
        updateItem(tuple, table);
    }

    /**
     * Two separate single-column updates that set both columns to the empty string. Each can fail
     * on its own, and both results are ignored.
     */
    public static void clearItemPaths(StorageRecord tuple, Table t) {
        updateItemField(tuple, "item_path", "", t);
        updateItemField(tuple, "item_uri", "", t);
    }

    /**
     * Deletes the thumbnail and preview files from disk before deleting the record. When no record
     * exists, the delete by key still runs. Returns true whenever the delete did not throw.
     */
    public static boolean removeItemFromTable(Object key, Table table) {
        try {
            StorageRecord tuple = getItemByKey(key, table);
            if (tuple != null) {
                removeThumbnailFile(tuple, "thumbnail_path");
                removeThumbnailFile(tuple, "preview_path");
            }
            table.open();
            table.delete(key);
            return true;
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> removeTableFailureMessage(key), e);
            return false;
        }
    }

    private static void removeThumbnailFile(StorageRecord tuple, String column) {
        Log.trace("MediaMetadataUtils",
                () -> removeThumbnailMessage(column));
        try {
            String path = tuple.getString(tuple.indexOf(column));
            if (StringUtils.isNullOrEmpty(path)) {
                return;
            }
            if (path.startsWith("file://")) {
                path = path.substring(7);
            }
            File thumbnailFile = new File(path);
            if (thumbnailFile.exists()) {
                thumbnailFile.delete();
                // The debug text is built only after Log.isLoggable(1) passes.
                if (Log.isLoggable(1)) {
                    Log.debug("MediaMetadataUtils", "Removed thumbnail: " + path);
                }
            } else {
                Log.warn("MediaMetadataUtils", "File " + path + " does not exist");
            }
        } catch (Throwable t) {
            Log.error("MediaMetadataUtils",
                    () -> thumbnailRemoveFailedMessage(), t);
        }
    }

    /**
     * Changes only the in-memory record; callers must persist it. A null column gets a new
     * one-element array. Otherwise the JSON is parsed, the first entry with the same name is
     * replaced in place, or a new entry is appended when none matches. For example, setting a=2 on
     * [{"name":"a","value":"1"}] gives [{"name":"a","value":"2"}], while setting b=3 appends a
     * second object. A parse error or an entry without "name" is logged and leaves the column as
     * it was.
     */
    public static void setClientPropertyValue(StorageRecord tuple, SupportedClientProperty property, String value) {
        try {
            int propertyIndex = tuple.indexOf("client_properties");
            if (tuple.isNull(propertyIndex)) {
                JSONArray clientProperties = buildClientProperty(property, value);
                if (clientProperties != null) {
                    tuple.setString(propertyIndex, clientProperties.toString());
                }
            } else {
                JSONArray clientProperties = new JSONArray(tuple.getText(propertyIndex));
                boolean found = false;
                for (int i = 0; i < clientProperties.length(); i++) {
                    JSONObject prop = clientProperties.getJSONObject(i);
                    if (prop.getString("name").equals(property.getPropertyName())) {
                        clientProperties.put(i, buildPropertyObject(property, value));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    clientProperties.put(buildPropertyObject(property, value));
                }
                tuple.setString(propertyIndex, clientProperties.toString());
            }
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> propertyUpdateFailedMessage(), e);
        }
    }

    public static String getOrigin(StorageRecord tuple) {
        return getStringField("origin", tuple);
    }

    public static String getMediaType(StorageRecord tuple) {
        return getStringField("media_type", tuple);
    }

    /**
     * Reads the same JSON layout and returns the value of the first entry whose name matches. It
     * returns empty for a null column, for no match, or after a logged error, such as bad JSON or
     * a match without "value".
     */
    public static Optional<String> getClientProperty(StorageRecord tuple, SupportedClientProperty property) {
        try {
            int propertyIndex = tuple.indexOf("client_properties");
            if (tuple.isNull(propertyIndex)) {
                return Optional.empty();
            }
            JSONArray clientProperties = new JSONArray(tuple.getText(propertyIndex));
            for (int i = 0; i < clientProperties.length(); i++) {
                JSONObject prop = clientProperties.getJSONObject(i);
                if (prop.getString("name").equals(property.getPropertyName())) {
                    return Optional.of(prop.getString("value"));
                }
            }
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> clientPropertyFailedMessage(), e);
        }
        return Optional.empty();
    }

    public static String getGuid(StorageRecord tuple) {
        return getStringField("guid", tuple);
    }

    public static String getName(StorageRecord tuple) {
        return getStringField("name", tuple);
    }

    public static String getLocalPath(StorageRecord tuple) {
        String path = getItemLocalPath(tuple);
        if (path == null) {
            path = getPreviewLocalPath(tuple);
        }
        return path;
    }

    /**
     * A null record gives null; otherwise the string at the named column's index.
     */
    public static String getStringField(String propertyName, StorageRecord tuple) {
        if (tuple == null)
            return null;
        return tuple.getString(tuple.indexOf(propertyName));
    }

    /**
     * There is no null check on the record. getNullableLong lets an unset column come back as null
     * instead of a number.
     */
    public static Long getLongField(String propertyName, StorageRecord tuple) {
        return tuple.getNullableLong(tuple.indexOf(propertyName));
    }

    public static String getItemLocalPath(StorageRecord tuple) {
        String path = getStringField("item_path", tuple);
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path;
    }

    public static String getThumbnailLocalPath(StorageRecord tuple) {
        String path = getStringField("thumbnail_path", tuple);
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path;
    }

    public static String getPreviewLocalPath(StorageRecord tuple) {
        String path = getStringField("preview_path", tuple);
        if (path != null && path.startsWith("file://")) {
            path = path.substring(7);
        }
        return path;
    }

    public static String getItemUri(StorageRecord tuple) {
        return getStringField("item_uri", tuple);
    }

    public static Long getSize(StorageRecord tuple) {
        return getLongField("size", tuple);
    }

    public static boolean isLocalPath(String path) {
        return StringUtils.isNotEmpty(path) && (path.startsWith("file://")
                || path.startsWith("provider://") || path.startsWith("content://")
                || path.startsWith("/"));
    }

    /**
     * Local when either the item path or the item URI passes isLocalPath; a null record is not
     * local.
     */
    public static boolean isLocalItem(StorageRecord tuple) {
        if (tuple == null)
            return false;
        String itemPath = tuple.getString(tuple.indexOf("item_path"));
        String itemUri = tuple.getString(tuple.indexOf("item_uri"));
        return isLocalPath(itemPath) || isLocalPath(itemUri);
    }

    public static boolean isPicture(StorageRecord tuple) {
        return "picture".equals(getMediaType(tuple));
    }

    /**
     * Only a stored value of exactly 1 counts as deleted; null or any other number gives false.
     */
    public static boolean isDeleted(StorageRecord item) {
        Long deleted = item.getNullableLong(item.indexOf("deleted"));
        return deleted != null && deleted == 1;
    }

    /**
     * The item has a local path or URI, and it does not have both a non-empty guid and a completed
     * upload status.
     */
    public static boolean isLocalOnly(StorageRecord tuple) {
        return isLocalItem(tuple) && !isUploadedWithGuid(tuple);
    }

    public static boolean isFacebookItem(StorageRecord item) {
        return isOriginEqual("facebook", item);
    }

    public static boolean isInstagramItem(StorageRecord item) {
        return isOriginEqual("instagram", item);
    }

    /**
     * A missing value defaults to 0 and gives false; only 1 gives true.
     */
    public static boolean isFavorite(StorageRecord item) {
        if (item == null) return false;
        Long fav = item.getLongOrDefault(item.indexOf("favorite"), 0L);
        return fav == 1;
    }

    /**
     * Any non-empty string starting with the four letters "http" passes, which includes "https".
     */
    public static boolean isHttpUrl(String url) {
        return StringUtils.isNotEmpty(url) && url.startsWith("http");
    }

    /**
     * True when upload_content_status is 4 or 8.
     */
    public static boolean hasPendingUploadState(StorageRecord item) {
        return hasUploadStatus(item, 4L) ||
                hasUploadStatus(item, 8L);
    }

    /**
     * Each id is fetched one by one on the calling thread and wrapped in an Optional. all() ends
     * with false at the first missing record or the first record without a completed upload, and
     * blockingGet waits for the answer. An empty list gives true, as RxJava's all does on an empty
     * source.
     */
    public static boolean allItemsUploaded(List<Long> itemIds, Table table) {
        return Observable.fromIterable(itemIds)
                .map(id -> fetchTupleById(id, table))
                .all(it -> isUploadedTuple(it))
                .blockingGet();
    }

    /**
     * A missing record counts as not uploaded.
     */
    private static boolean isUploadedTuple(Optional d) throws Exception {
        if (!d.isPresent())
            return false;
        return isUploadCompleted((StorageRecord) d.get());
    }

    public static boolean isDropboxItem(StorageRecord item) {
        return isOriginEqual("dropbox", item);
    }

    /**
     * Returns every match in cursor order, or an empty list when nothing matches. It returns null
     * on IOException, so callers must tell null apart from empty.
     */
    public static ArrayList<StorageRecord> findAllItems(String column, Object value, Table t) {
        RecordCursor cursor = null;
        try {
            t.open();
            FilterCriteria criteria = t.newCriteria();
            criteria.addCondition(t.getColumnIndex(column), true, 0, value);
            cursor = t.select(criteria);

            ArrayList<StorageRecord> tuples = new ArrayList<>();
            while (cursor.hasMoreElements()) {
                tuples.add(cursor.nextElement());
            }
            return tuples;
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> tupleFetchFailedMessage3(), e);
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Completed means upload_content_status is 2 or 6; a null status gives false.
     */
    public static boolean isUploadCompleted(StorageRecord tuple) {
        Long status = tuple.getNullableLong(tuple.indexOf("upload_content_status"));
        return status != null && (status == 2L || status == 6L);
    }

    private static Optional fetchTupleById(Long id, Table table) throws Exception {
        return Optional.ofNullable(getItemByKey(id, table));
    }

    /**
     * picture and video give 2048, audio gives 512, and everything else, including a null type,
     * gives 256. The column is read again for each comparison.
     */
    public static int getUploadChunkSize(StorageRecord item) {
        if ("picture".equals(getMediaTypeRaw(item)) || "video".equals(getMediaTypeRaw(item))) {
            return 2048;
        } else if ("audio".equals(getMediaTypeRaw(item))) {
            return 512;
        } else {
            return 256;
        }
    }

    /**
     * Unlike getMediaType, there is no null-record check, and it reads with getText.
     */
    public static String getMediaTypeRaw(StorageRecord item) {
        return item.getText(item.indexOf("media_type"));
    }

    /**
     * True only when the IS_MOVIE property exists and equals "true" in any case, such as "TRUE".
     */
    public static boolean isMovie(StorageRecord item) {
        Optional<String> value = getClientProperty(item, SupportedClientProperty.IS_MOVIE);
        if (value.isPresent())
            return "true".equalsIgnoreCase(value.get());
        else
            return false;
    }

    /**
     * Replaces each "/emulated/<digits>/" with "/emulated/legacy/", so
     * "/storage/emulated/0/DCIM/a.jpg" becomes "/storage/emulated/legacy/DCIM/a.jpg".
     * findItemByPath uses it so both spellings compare equal.
     */
    public static String normalizeEmulatedPath(String path) {
        return path.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }

    /**
     * True when origin is null, empty or the literal "omh"; an IllegalArgumentException while
     * reading the column also counts as true. isExternal is its negation.
     */
    public static boolean hasNoForeignOrigin(StorageRecord item) {
        try {
            String origin = item.getString(item.indexOf("origin"));
            return StringUtils.isNullOrEmpty(origin) || "omh".equals(origin);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * An unknown size gives false. The limit comes from the Controller singleton's customization,
     * and the test is strictly greater, so a size equal to the limit passes.
     */
    public static boolean exceedsSizeLimit(StorageRecord item) {
        Long size = getSize(item);
        return size != null && size > Controller.getInstance().getCustomization().getUploadMaxFileSize();
    }

    /**
     * Returns cursor.getCount() for the matches. An IOException gives 0, which looks the same as
     * no match.
     */
    public static int countItems(String column, Object value, Table table) {
        RecordCursor cursor = null;
        try {
            table.open();
            FilterCriteria criteria = table.newCriteria();
            criteria.addCondition(table.getColumnIndex(column), true, 0, value);
            cursor = table.select(criteria);
            return cursor.getCount();
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> findItemFailedMessage(), e);
            return 0;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * True when upload_content_status is exactly 6.
     */
    public static boolean isUploadStatusSix(StorageRecord item) {
        return hasUploadStatus(item, 6);
    }

    /**
     * Counts bytes by reading the whole content URI stream into a 1024-byte buffer, adding each
     * read's real count; reads of 1024, 1024 and 452 bytes sum to 2500. Any exception while
     * opening or reading replaces the count with fallbackSize and drops any partial sum. A failure
     * while closing is logged, but the computed size is kept.
     */
    public static long readStreamSize(Context context, String uriStr, long fallbackSize) {
        InputStream is = null;
        long streamSize = 0;
        try {
            is = context.getContentResolver().openInputStream(Uri.parse(uriStr));
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                streamSize += bytesRead;
            }
        } catch (Exception e) {
            Log.severe("MediaMetadataUtils",
                    () -> streamSizeErrorMessage());
            streamSize = fallbackSize;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.error("MediaMetadataUtils",
                            () -> streamCloseErrorMessage(), e);
                }
            }
        }
        return streamSize;
    }

    /**
     * True when any of the thumbnail path, preview path, preview remote URL or thumbnail remote
     * URL columns is non-empty.
     */
    public static boolean hasAnyLocalPath(StorageRecord item) {
        return hasNonEmptyField(item, "thumbnail_path") ||
                hasNonEmptyField(item, "preview_path") ||
                hasNonEmptyField(item, "preview_remote_url") ||
                hasNonEmptyField(item, "thumbnail_remote_url");
    }

    /**
     * A null record or a null status gives false; otherwise the stored status must equal the
     * argument exactly.
     */
    private static boolean hasUploadStatus(StorageRecord item, long status) {
        if (item == null) {
            return false;
        }
        int index = item.indexOf("upload_content_status");
        if (item.isNull(index)) {
            return false;
        } else {
            return item.getLong(index) == status;
        }
    }

    /**
     * True when upload_content_status is exactly 9.
     */
    public static boolean isUploadStatusNine(StorageRecord item) {
        return hasUploadStatus(item, 9);
    }

    /**
     * Any exception while reading the column, such as an unknown column name, counts as empty.
     */
    private static boolean hasNonEmptyField(StorageRecord item, String column) {
        try {
            return StringUtils.isNotEmpty(item.getString(item.indexOf(column)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches on the bare file name only, without the directory, and returns the first matching
     * record.
     */
    public static StorageRecord findItemByFile(File file, Table table) {
        return findItemByName(file.getName(), table);
    }

    /**
     * Path match without the size check.
     */
    public static StorageRecord findItemByLocalFile(File file, Table table) {
        return findItemByPath(file, table, false);
    }

    public static StorageRecord findItemByPath(File file, Table t, boolean matchSize) {
        RecordCursor cursor = null;
        try {
            t.open();
            FilterCriteria criteria = t.newCriteria();
            int nameIndex = t.getColumnIndex("name");
            int pathIndex = t.getColumnIndex("item_path");
            String fileReference = normalizeEmulatedPath(file.getCanonicalPath());
            criteria.addCondition(nameIndex, true, 0, file.getName());
            cursor = t.select(criteria);
            while (cursor.hasMoreElements()) {
                StorageRecord tuple = cursor.nextElement();
                if (!isLocalItem(tuple))
                    continue;
                if (matchSize) {
                    Long size = getSize(tuple);
                    if (size == null || !size.equals(file.length()))
                        continue;
                }
                if (tuple.getText(pathIndex) == null)
                    continue;
                String itemPath = stripFilePrefix(tuple.getText(pathIndex));
                File itemFile = new File(itemPath);
                String itemReference = normalizeEmulatedPath(itemFile.getCanonicalPath());
                if (itemReference.equalsIgnoreCase(fileReference))
                    return tuple;
            }
        } catch (IOException e) {
            Log.error("MediaMetadataUtils",
                    () -> fileLookupFailedMessage(file), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public static String stripFilePrefix(String path) {
        return path.replace("file://", "");
    }

    /**
     * The file system wins. When the local file exists and its length differs from the size
     * column, both the in-memory record and the table are updated, the table through a
     * key-plus-size patch without notification, and the file length is returned. No path or no
     * file returns the stored size. For example, stored 1000 and file 1200 sets both to 1200 and
     * returns 1200. The update's result is ignored.
     */
    public static long reconcileFileSize(StorageRecord tuple, Table t) {
        long metadataSize = tuple.getLong(tuple.indexOf("size"));
        String localPath = getItemLocalPath(tuple);
        if (StringUtils.isNullOrEmpty(localPath))
            return metadataSize;
        File itemFile = new File(localPath);
        if (!itemFile.exists())
            return metadataSize;
        long fileSize = itemFile.length();
        if (fileSize != metadataSize) {
            Log.info("MediaMetadataUtils",
                    () -> sizeMismatchMessage(metadataSize, fileSize));
            tuple.setLong(tuple.indexOf("size"), fileSize);
            StorageRecord patch = t.newRecordWithKey(tuple.getKey());
            patch.setLong(patch.indexOf("size"), fileSize);
            updateItemTable(patch, t, false);
        }
        return fileSize;
    }

    /**
     * Has a guid and a completed upload, but neither a local path nor a local URI.
     */
    public static boolean isPendingNotLocal(StorageRecord item) {
        return isUploadedWithGuid(item) && !isLocalItem(item);
    }

    /**
     * Needs both a non-empty guid and an upload status of 2 or 6.
     */
    public static boolean isUploadedWithGuid(StorageRecord item) {
        return StringUtils.isNotEmpty(getGuid(item)) && isUploadCompleted(item);
    }

    public static boolean isExternal(StorageRecord item) {
        return !hasNoForeignOrigin(item);
    }

    public static boolean isSizeUnknown(StorageRecord item) {
        return getSize(item) == null;
    }

    /**
     * Only a stored value of exactly 1 counts; null gives false.
     */
    public static boolean isSynchronized(StorageRecord item) {
        Long value = item.getNullableLong(item.indexOf("synchronized"));
        return value != null && value == 1L;
    }

    /**
     * True when dirty or dirty_content holds exactly 1.
     */
    public static boolean hasLocalChanges(StorageRecord item) {
        Long dirty = item.getNullableLong(item.indexOf("dirty"));
        Long dirtyContent = item.getNullableLong(item.indexOf("dirty_content"));
        return (dirty != null && dirty == 1L) || (dirtyContent != null && dirtyContent == 1L);
    }

    /**
     * Pictures and videos keep their location only in the original asset.
     */
    public static boolean requiresOriginal(StorageRecord item) {
        String mediaType = getMediaTypeRaw(item);
        return "picture".equals(mediaType) || "video".equals(mediaType);
    }

    /**
     * The id of the source plugin that holds items of this media type.
     */
    public static int getPluginId(StorageRecord item) {
        String mediaType = getMediaTypeRaw(item);
        // audio gives 512, file gives 256, and every other value, including null, gives 2048.
        // getUploadChunkSize uses the same numbers but gives 256 to any type other than picture,
        // video or audio, while here only "file" gets 256.
        if ("audio".equals(mediaType)) {
            return 512;
        } else if ("file".equals(mediaType)) {
            return 256;
        }
        return 2048;
    }

    /**
     * One-line text for log messages: key, name and guid in brackets.
     */
    public static String getItemDescription(StorageRecord item) {
        return "[id=" + item.getKey() + ", name=" + getName(item) + ", guid=" + getGuid(item) + "]";
    }

    /**
     * equals is called on the literal, so a null origin gives false; an IllegalArgumentException
     * while reading the column also gives false.
     */
    public static boolean isOriginEqual(String typeToCheck, StorageRecord item) {
        try {
            return typeToCheck.equals(item.getString(item.indexOf("origin")));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Null for any code other than the three placed in the static block.
     */
    public static Long getMediaIdByCode(String code) {
        return mediaIdByCode.get(code);
    }

    /**
     * Any exception while reading the type or resolving its plugin is logged and leaves the
     * empty-string default.
     */
    public static String getMediaTypeLabel(StorageRecord item) {
        String label = "";
        try {
            String mediaType = item.getText(item.indexOf("media_type"));
            label = MediaTypePluginRegistry.findPlugin(mediaType).getTypeLabel();
        } catch (Exception e) {
            Log.error("MediaMetadataUtils", () -> mediaTagFailedMessage(), e);
        }
        return label;
    }

    /**
     * Sets synchronized, deleted, dirty, dirty_content and upload_permanent_errors to 0 and guid
     * to "". The upload status becomes 0 unless it is 5 or 7, which are kept: 2 becomes 0, 5 stays
     * 5, and null becomes 0.
     */
    private static void resetItemForSync(StorageRecord tuple) {
        tuple.setLong(tuple.indexOf("synchronized"), 0L);
        tuple.setLong(tuple.indexOf("deleted"), 0L);
        tuple.setLong(tuple.indexOf("dirty"), 0L);
        tuple.setLong(tuple.indexOf("dirty_content"), 0L);
        tuple.setLong(tuple.indexOf("upload_permanent_errors"), 0L);
        tuple.setString(tuple.indexOf("guid"), "");
        int statusIndex = tuple.indexOf("upload_content_status");
        Long currentState = tuple.getNullableLong(statusIndex);
        if (currentState == null || (currentState != 5L && currentState != 7L)) {
            tuple.setLong(statusIndex, 0L);
        }
    }

    /**
     * A null record gives false. A null owner gives true, while a non-null owner must equal the
     * configured username exactly.
     */
    public static boolean isOwnedByCurrentUser(StorageRecord tuple) {
        if (tuple == null)
            return false;
        String currentUser = Controller.getInstance().getConfiguration().getUsername();
        String userName = tuple.getString(tuple.indexOf("owner"));
        if (userName == null)
            return true;
        return userName.equals(currentUser);
    }

    /**
     * The builders from here down return fixed or lightly formatted log text. Several pairs return
     * identical strings, so changing one wording does not change its twin.
     */
    private static String removingItemMessage(String itemName) {
        return "Removing item from digital life: " + itemName;
    }

    private static String removeFailureMessage(StorageRecord tuple) {
        return "Failed to remove item from digital life: " + tuple.getKey();
    }

    private static String removingItemMessage2(String itemName) {
        return "Removing item from digital life: " + itemName;
    }

    private static String removeFailureMessage2(StorageRecord tuple) {
        return "Failed to remove item from digital life: " + tuple.getKey();
    }

    private static String tupleFetchFailedMessage() {
        return "Failed to retrieve item tuple";
    }

    private static String findItemFailedMessage() {
        return "Failed to retrieve item tuple";
    }

    private static String tupleFetchFailedMessage2() {
        return "Failed to retrieve item tuple";
    }

    private static String tupleFetchFailedMessage3() {
        return "Failed to retrieve item tuple";
    }

    /**
     * String.format puts in the guid as given, so a null guid prints as "null".
     */
    private static String itemIdMissingMessage(String guid) {
        return String.format("Unable to get item id for this item:%s", guid);
    }

    private static String updateItemFailedMessage() {
        return "Failed to update item to table";
    }

    private static String missingItemMessage(Long itemId) {
        return "Cannot find an item with id " + itemId;
    }

    private static String updateItemFailedMessage2() {
        return "Failed to update item tuple";
    }

    /**
     * Logs only the path part of the URI.
     */
    private static String uriLookupFailedMessage(Uri uri) {
        return "Failed to retrieve item for local file: " + uri.getPath();
    }

    private static String nullTupleMessage() {
        return "null tuple, skipping";
    }

    private static String fileLookupFailedMessage(File file) {
        return "Failed to retrieve item for local file: " + file.getPath();
    }

    private static String nullTupleMessage2() {
        return "null tuple, skipping";
    }

    private static String streamSizeErrorMessage() {
        return "Error reading stream size";
    }

    private static String streamCloseErrorMessage() {
        return "Error closing stream when reading stream size";
    }

    private static String mediaTagFailedMessage() {
        return "Unable to get the media tag";
    }

    private static String sizeMismatchMessage(long metadataSize, long fileSize) {
        return "Local file size and metadata mismatch [sizeFromMetadata=" + metadataSize
                + ", sizeFromFileSystem=" + fileSize + "] updating metadata";
    }

    private static String clientPropertyFailedMessage() {
        return "Failed to retrieve client property";
    }

    private static String propertyUpdateFailedMessage() {
        return "Failed to update client property";
    }

    private static String findItemErrorMessage(Long itemId) {
        return "Error in finding item with id " + itemId;
    }

    private static String thumbnailRemoveFailedMessage() {
        return "Unable to remove thumbnail";
    }

    private static String tuplesFetchFailedMessage() {
        return "Failed to retrieve items tuples";
    }

    private static String guidsFetchFailedMessage() {
        return "Cannot retrieve items guids";
    }

    private static String removeThumbnailMessage(String column) {
        return "removeItemThumbnail " + column;
    }

    private static String removeTableFailureMessage(Object itemId) {
        return "Failed to remove item from table: " + itemId;
    }

    /**
     * Queries only the guid column across the table and collects the non-empty values. An
     * exception is logged, and the GUIDs gathered before it are still returned.
     */
    public static ArrayList<String> listAllGuids(Table table) {
        ArrayList<String> guids = new ArrayList<>();
        RecordCursor cursor = null;
        try {
            table.open();
            String[] columns = {"guid"};
            cursor = table.queryRows(columns,
                    null, null, null, null, null, null, null, null, true);
            if (cursor != null) {
                while (cursor.hasMoreElements()) {
                    StorageRecord item = cursor.nextElement();
                    String guid = getGuid(item);
                    if (StringUtils.isNotEmpty(guid)) {
                        guids.add(guid);
                    }
                }
            }
        } catch (Exception e) {
            Log.error("MediaMetadataUtils",
                    () -> guidsFetchFailedMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return guids;
    }
}
