/*
 * Keeps the local label tables in step with the server's label service. syncLabels is the entry
 * point. It can first re-request the locally known label guids, then refreshes the origins queued
 * in configuration, then runs either a full paged fetch (when the stored anchor is 0) or an
 * incremental changes fetch from that anchor, and finally stores the server's response time as the
 * new anchor. Fetched label JSON goes through processLabelsArray and processLabelResponse, which
 * create or update label rows, queue membership rows into one shared batch, save covers and users,
 * and load label media into the item table of the label's plugin. The instance fields carry state
 * between these calls: notificationsEnabled gates change notifications, highlightedLabels buffers
 * new highlight labels until a batch is flushed, and the notification handler is created lazily
 * and reused.
 */
package com.gallavio.client.source;

import app.analytics.AnalyticsHolder;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightsBusPublisher;
import com.gallavio.client.controller.LabelChangeBatcher;
import com.gallavio.client.controller.LabelEditListener;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.CoverRepositoryImpl;
import com.gallavio.dal.LabelUserRepositoryImpl;
import com.gallavio.dal.NewHighlightsRepository;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.label.model.Cover;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiClient;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import family.FamilyMember;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class LabelsSyncManager {
    /**
     * Configuration key for the sync anchor, the server response time of the last sync; the
     * default 0 means no sync has completed, and syncLabels then runs fullSync.
     */
    private static final String LABELS_SYNC_ANCHOR = "CONF_KEY_LABELS_SYNC_ANCHOR";
    private static final String TAG_LOG = "LabelsSyncManager";
    private LabelEditListener notificationHandler;
    /**
     * Both tables are taken from the Controller singleton when the object is built, so Controller
     * must be initialised first; every method that uses them calls open() again before use.
     */
    private Table labelTable = Controller.getInstance().getLabels().getLabelsTable();
    private Table membershipTable = Controller.getInstance().getLabels().getLabelItemsTable();
    /**
     * Stays false during uploads, origin refreshes and full syncs, and is set to true only on the
     * incremental path of syncLabels, so only incremental changes produce notifications.
     */
    private boolean notificationsEnabled = false;
    /**
     * Filled by createLabel with newly created highlight labels when an anchor already exists, and
     * drained by saveHighlightedLabels at the end of every processLabelsArray batch.
     */
    private final List<Label> highlightedLabels = new ArrayList<>();

    /**
     * The fields get their values from their initialisers, so constructing this requires a ready
     * Controller.
     */
    @Deprecated
    public LabelsSyncManager() {
    }

    /**
     * Keeps only buffered labels with at least one item and saves them as one list. The buffer is
     * cleared when the source completes, which happens even if every label is filtered out; an
     * empty result is dropped by the second filter, so nothing is saved or published. For example,
     * three buffered labels with 0, 2 and 5 items lead to saving the two non-empty ones. Errors go
     * to RxUtils.LOG_ERROR.
     */
    private void saveHighlightedLabels() {
        Observable.fromIterable(this.highlightedLabels).filter(label -> hasItems(label)).doOnComplete(() -> this.clearHighlightedLabels()).toList()
                .filter(list -> isNotEmpty(list)).subscribe(list -> this.saveLabels(list), RxUtils.LOG_ERROR);
    }

    /**
     * Declared with throws Exception so it fits as an RxJava predicate.
     */
    private static boolean hasItems(Label label) throws Exception {
        return label.getItemsCount() > 0;
    }

    private void clearHighlightedLabels() throws Exception {
        this.highlightedLabels.clear();
    }

    /**
     * Stores each label in the highlights repository one by one, then publishes the whole list
     * once through a new publisher.
     */
    private void saveLabels(List<Label> labels) {
        for (Label l : labels) {
            NewHighlightsRepository.getInstance().addLabel(l);
        }
        createSyncQueue().publishNewHighlights(labels);
    }

    private static boolean isNotEmpty(List list) throws Exception {
        return list.size() > 0;
    }

    /**
     * Protected factory that returns a new publisher on each call, so a subclass can replace it.
     */
    protected HighlightsBusPublisher createSyncQueue() {
        return new HighlightsBusPublisher();
    }

    /**
     * Asks profile/changes for label changes since the anchor. Ids under N (new) and U (updated)
     * are gathered and fetched again in one non-paged label request, while guids under D are
     * deleted locally at once. It returns the server responsetime, or 0 when the response has
     * none. For example, from=1200 with N=[a], U=[b], D=[c] deletes c locally and then requests
     * labelids [a,b] for all origins.
     */
    private long fetchChanges(long anchor) throws Exception {
        Log.info(TAG_LOG, () -> incrementalSyncMessage(anchor));
        SapiHandler sapiHandler = createSapiHandler();
        Vector<String> vector = new Vector<>();
        vector.add("from=" + anchor);
        vector.add("type=label");
        JSONObject response = sapiHandler.sendRequest("profile/changes", "get", vector, null, null, "GET");
        if (response != null) {
            Log.trace(TAG_LOG, () -> changesResponseMessage(response));
        }
        Vector labelIds = new Vector();
        long responseTime = 0;
        if (response != null && response.has("data")) {
            // When responsetime is missing this stays 0, and syncLabels then keeps the previous
            // anchor.
            responseTime = response.optLong("responsetime", 0L);
            // User activity is tracked once for each changes response that carries data.
            AnalyticsHolder.monitor.trackEvent(Event.USER_ACTIVITY, null);
            JSONObject data = response.getJSONObject("data");
            if (data.has("label")) {
                JSONObject changes = data.getJSONObject("label");
                if (changes != null) {
                    if (changes.has("N")) {
                        JSONArray added = changes.getJSONArray("N");
                        for (int i = 0; i < added.length(); i++) {
                            labelIds.add(added.optString(i));
                        }
                    }
                    if (changes.has("U")) {
                        JSONArray updated = changes.getJSONArray("U");
                        for (int i2 = 0; i2 < updated.length(); i2++) {
                            labelIds.add(updated.optString(i2));
                        }
                    }
                    if (changes.has("D")) {
                        JSONArray deleted = changes.getJSONArray("D");
                        for (int i3 = 0; i3 < deleted.length(); i3++) {
                            deleteLabelByGuid(deleted.optString(i3));
                        }
                    }
                }
            }
        } else {
            // A null response or one without data goes to checkResponse; labelIds stays empty, so
            // no follow-up label request is sent.
            SapiSyncClient.checkResponse(response, "get labels changes failed", true);
        }
        if (!labelIds.isEmpty()) {
            JSONObject request = new JSONObject();
            JSONArray ids = new JSONArray();
            Iterator<String> it = labelIds.iterator();
            while (it.hasNext()) {
                ids.put(it.next());
            }
            // All origins are requested so that updated labels of any origin come back.
            JSONArray origins = new JSONArray(new Vector(Labels.Origin.getAllOrigins()));
            //appending to data the array of labels and origins
            request.put("data", new JSONObject().put("labelids", ids).put("origin", origins));
            // The response time of this follow-up request is discarded; the anchor comes only from
            // the changes response.
            sendLabelsRequest(request, false);
        }
        return responseTime;
    }

    /**
     * Protected factory, called only by getNotificationHandler the first time a handler is needed.
     */
    protected LabelEditListener createNotificationHandler() {
        return LabelChangeBatcher.createDefault();
    }

    /**
     * Returns a new client on each call.
     */
    protected SapiClient getSapiSyncHandler() {
        return LabelSapiManager.create();
    }

    /**
     * Wraps one label object in an array and runs it through the normal batch path with a fresh
     * guid-to-id map, so membership rows are written and buffered highlights are flushed as for a
     * fetched page. It returns the stored Label, or null when the label produced no id.
     */
    public Label syncSingleLabel(JSONObject jsonObject) throws Exception {
        JSONArray array = new JSONArray();
        array.put(jsonObject);
        List<Long> labelIds = processLabelsArray(array, loadGuidIdMap());
        if (labelIds.isEmpty()) {
            return null;
        }
        // The array has one element, so the first id belongs to it.
        return Controller.getInstance().getLabels().getLabel(labelIds.get(0).longValue());
    }

    /**
     * POSTs the request to label with shared_items=true. When paged is true it loops, sending an
     * offset that grows by the number of labels received, until the response no longer says more.
     * For example, a first page of 50 labels with more=true sends offset=50 next, and a second
     * page of 20 with more=false ends the loop. The guid map is loaded once before the first page.
     * The return value is the first non-zero responsetime seen.
     */
    private long sendLabelsRequest(JSONObject request, boolean paged) throws Exception {
        Log.trace(TAG_LOG, () -> requestMessage(request));
        Map<String, Long> guidIdMap = loadGuidIdMap();
        long responseTime = 0L;
        int offset = 0;
        JSONObject response;
        do {
            Vector vector = new Vector();
            vector.add(String.format("%s=true", "shared_items"));
            if (paged) {
                // Only paged requests carry an offset; a non-paged request runs the loop body
                // once.
                vector.add("offset=" + offset);
            }
            response = createSapiHandler().sendRequest("label", "get", vector, null, request, "POST");
            if (response == null || !response.has("data")) {
                // A failed page leaves offset unchanged, and hasMorePages returns false for a null
                // or data-less response, so the loop stops here.
                SapiSyncClient.checkResponse(response, "get labels failed", true);
            } else {
                // Only the first non-zero response time is kept, so later pages cannot move the
                // anchor.
                if (responseTime == 0L) {
                    responseTime = response.optLong("responsetime", 0L);
                }
                JSONObject data = response.getJSONObject("data");
                if (data.has("labels")) {
                    JSONArray labels = data.getJSONArray("labels");
                    processLabelsArray(labels, guidIdMap);
                    offset += labels.length();
                }
            }
        } while (paged && hasMorePages(response));
        return responseTime;
    }

    /**
     * True only when the response exists, has a data object and that object's more flag is true;
     * anything missing counts as no more pages.
     */
    private boolean hasMorePages(JSONObject jsonObject) {
        JSONObject data;
        return (jsonObject == null || (data = jsonObject.optJSONObject("data")) == null || !data.optBoolean("more", false)) ? false : true;
    }

    /**
     * Processes each label in the array, gathering their membership operations into one vector
     * that is run as a single batch after every label row is written. Ids are returned in array
     * order, leaving out labels that yielded null. Exceptions from the membership batch are
     * ignored, so a failed batch does not stop the sync.
     */
    private List<Long> processLabelsArray(JSONArray labels, Map<String, Long> map) throws Exception {
        List<Long> labelIds = new ArrayList<>();
        Vector<Table.TableOperation> vector = new Vector<>();
        for (int i = 0; i < labels.length(); i++) {
            Long labelId = processLabelResponse(labels.optJSONObject(i), map, vector);
            if (labelId != null) {
                labelIds.add(labelId);
            }
        }
        // For an updated label the vector holds its old membership deletes before its new inserts,
        // because updateLabel queues collectMembershipRows before linkItemsToLabel; running the
        // batch in order replaces the old links with the new ones.
        try {
            this.membershipTable.open();
            this.membershipTable.executeBatchOperations(vector);
        } catch (Exception ignored) {
        }
        // Flushes highlight labels buffered by createLabel during this batch.
        saveHighlightedLabels();
        return labelIds;
    }

    /**
     * Chooses update or create by looking the label guid up in the map, then stores the cover if
     * present. Shared items found by the create/update step are split into items already stored
     * locally and items still missing, and media records for both are loaded from the server.
     * Missing items are queued with operation code 0, the code linkItems uses for new membership
     * rows, and local items with code 1 after taking the local id. For example, local [x] and
     * missing [y] load records for x and y; y is queued with code 0 and x with code 1 under its
     * existing id.
     */
    private Long processLabelResponse(JSONObject jsonObject, Map<String, Long> map, Vector<Table.TableOperation> vector) throws Exception {
        Long labelId;
        String guid = jsonObject.optString("labelid");
        if (guid == null) {
            return null;
        }
        // items already stored locally and items still missing locally
        List<String> localItems = new ArrayList<>();
        List<String> missingItems = new ArrayList<>();
        // A guid already in the local table means the row is updated under its existing id and not
        // inserted again.
        if (map.containsKey(guid)) {
            labelId = updateLabel(jsonObject, map.get(guid), vector, localItems, missingItems);
        } else {
            labelId = createLabel(jsonObject, vector, localItems, missingItems);
        }
        // The cover arrives as a JSON string and is parsed into a Cover before saving under the
        // label id.
        String coverJson = jsonObject.optString("cover");
        if (StringUtils.isNotEmpty(coverJson)) {
            Cover cover = JsonParserImpl.createDefault().fromJson(coverJson, Cover.class);
            CoverRepositoryImpl.getInstance().saveCover(labelId, cover);
        }
        if (!localItems.isEmpty() || !missingItems.isEmpty()) {
            SapiClient sapiSyncHandler = getSapiSyncHandler();
            // The set removes guids present in both lists, so each record is requested once; order
            // is not kept.
            Set hashSet = new HashSet(localItems);
            hashSet.addAll(missingItems);
            // getString throws when labelid is absent, unlike the optString read above.
            List<StorageRecord> records = sapiSyncHandler.loadLabelMedia(new ArrayList(hashSet), jsonObject.getString("labelid"), getTableForTypes(jsonObject));
            Vector<Table.TableOperation> operations = new Vector<>();
            Table labelTable = getLabelTable(jsonObject);
            for (StorageRecord storageRecord : records) {
                // The record's guid decides whether it was classified as missing or local.
                String itemGuid = storageRecord.getStringValue(storageRecord.getFieldIndex("guid"));
                if (missingItems.contains(itemGuid)) {
                    operations.add(labelTable.new TableOperation(0, storageRecord));
                } else {
                    int idIndex = storageRecord.getFieldIndex("id");
                    StorageRecord existingItem = MediaMetadataUtils.findItemByGuid(itemGuid, labelTable);
                    if (existingItem != null) {
                        // Copies the local row's id into the fetched record so that the operation
                        // applies to the existing row; a local guid that can no longer be found
                        // adds no operation.
                        storageRecord.set(idIndex, existingItem.getLong(idIndex));
                        operations.add(labelTable.new TableOperation(1, storageRecord));
                    }
                }
            }
            // This item batch runs per label, apart from the membership batch in
            // processLabelsArray.
            labelTable.executeBatchOperations(operations);
        }
        return labelId;
    }

    /**
     * Returns the active item table of the plugin chosen by the label's types.
     */
    private Table getLabelTable(JSONObject jsonObject) throws Exception {
        return getTableForTypes(jsonObject).getActiveTable();
    }

    /**
     * Reads the types array, which must be present because getJSONArray throws otherwise, turns it
     * into a label type through Labels.labelTypeFromSources and asks Labels for that type's
     * plugin.
     */
    private AbstractSource getTableForTypes(JSONObject jsonObject) throws JSONException {
        JSONArray types = jsonObject.getJSONArray("types");
        Vector<String> vector = new Vector<>();
        for (int i = 0; i < types.length(); i++) {
            vector.add(types.getString(i));
        }
        return Controller.getInstance().getLabels().getPluginForLabelType(Controller.getInstance().getConnector(), Labels.labelTypeFromSources(vector));
    }

    /**
     * Inserts a new label row built from the JSON and uses the key the insert assigns. It queues
     * membership inserts, saves users and, for labels of DEFAULT origin, classifies the shared
     * items for media loading. A highlight label is buffered only when an anchor already exists,
     * so the first full sync publishes no highlights. Any exception is logged and yields null, and
     * processLabelsArray then leaves this label out of its result.
     */
    private Long createLabel(JSONObject jsonObject, Vector<Table.TableOperation> vector, List<String> list, List<String> list2) {
        try {
            this.labelTable.open();
            StorageRecord populatedRecord = LabelUtils.populateFromJson(this.labelTable.newRecord(), jsonObject);
            this.labelTable.insert(populatedRecord);
            // The key is assigned by insert, so it is read only after that call.
            Long l = (Long) populatedRecord.getKey();
            linkItemsToLabel(jsonObject, l, vector);
            syncLabelUsers(jsonObject, l);
            if (Labels.Origin.DEFAULT.toString().equals(populatedRecord.getString(populatedRecord.getFieldIndex("origin")))) {
                classifySharedItems(jsonObject, list, list2);
            }
            Label label = Labels.toLabel(populatedRecord);
            // getSyncAnchor is 0 until a sync completes; origin refreshes and incremental fetches
            // made afterwards can buffer highlights.
            if (label.isHighlight() && getSyncAnchor() > 0) {
                addHighlightedLabel(label);
            }
            return l;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> addNewLabelFailedMessage(), e);
            return null;
        }
    }

    private void addHighlightedLabel(Label label) {
        this.highlightedLabels.add(label);
    }

    /**
     * Overwrites the existing row through a record keyed by the local id. For DEFAULT origin it
     * first reconciles items, deleting dropped ones and classifying shared ones. Notifications are
     * computed before users are replaced, because they compare server data with what is stored. It
     * returns the id even when a step fails, so the caller still saves the cover and loads media.
     */
    private Long updateLabel(JSONObject jsonObject, Long l, Vector<Table.TableOperation> vector, List<String> list, List<String> list2) {
        try {
            Log.debug(TAG_LOG, () -> updatingLabelMessage(l));
            this.labelTable.open();
            StorageRecord recordWithKey = this.labelTable.newRecordWithKey(l);
            this.labelTable.update(LabelUtils.populateFromJson(recordWithKey, jsonObject));
            // The origin is read back from the record after it was filled from the JSON.
            String origin = recordWithKey.getString(recordWithKey.getFieldIndex("origin"));
            if (Labels.Origin.DEFAULT.toString().equals(origin)) {
                reconcileLabelItems(jsonObject, l, list, list2);
            }
            // The list passed here holds items that reconcileLabelItems found missing locally,
            // which is the set notified for DEFAULT labels.
            notifyNewLabelItems(jsonObject, l, list2, origin);
            // Old membership deletes are queued before the new inserts from linkItemsToLabel, and
            // the batch runs them in that order later.
            collectMembershipRows(l, vector);
            linkItemsToLabel(jsonObject, l, vector);
            // Must run before deleteLabelUsers, since it finds new users by comparing with the
            // users still stored.
            notifyNewUsers(jsonObject, l);
            deleteLabelUsers(l);
            syncLabelUsers(jsonObject, l);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> updateLabelFailedMessage(), e);
        }
        return l;
    }

    /**
     * Links both the owned items and the shared items; an array that is absent is skipped.
     */
    private void linkItemsToLabel(JSONObject jsonObject, Long l, Vector<Table.TableOperation> vector) {
        linkItems(jsonObject.optJSONArray("items"), l, vector);
        linkItems(jsonObject.optJSONArray("shareditems"), l, vector);
    }

    /**
     * Builds one FamilyMember for each user entry and saves them all in one call; a missing or
     * empty users array saves nothing. The guid is read outside the try, so a missing labelid
     * throws to the caller, while any later error is logged and stops the save.
     */
    private void syncLabelUsers(JSONObject jsonObject, Long l) throws JSONException {
        String guid = jsonObject.getString("labelid");
        try {
            JSONArray users = jsonObject.optJSONArray("users");
            if (users != null) {
                if (users.length() != 0) {
                    List<FamilyMember> members = new ArrayList<>();
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        String userId = user.optString("userid");
                        if (userId == null) {
                            Log.info(TAG_LOG, () -> nullUserIdMessage());
                        } else {
                            // Names default to empty strings and owner to false when the server
                            // leaves them out.
                            FamilyMember familyMember = new FamilyMember(userId, l);
                            familyMember.setFirstName(user.optString("firstname", ""));
                            familyMember.setLastName(user.optString("lastname", ""));
                            familyMember.setLabelOwner(user.optBoolean("owner", false));
                            members.add(familyMember);
                        }
                    }
                    LabelUserRepositoryImpl.getInstance().saveLabelUsers(members);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> parseUsersErrorMessage(guid), e);
        }
    }

    /**
     * Each array entry must be numeric; a non-number fails the cast and the exception reaches the
     * caller's catch. The number is stored as a string, so 42 becomes item_guid "42". The
     * operations are only queued here.
     */
    private void linkItems(JSONArray jSONArray, Long l, Vector<Table.TableOperation> vector) {
        if (jSONArray != null) {
            for (int i = 0; i < jSONArray.length(); i++) {
                Number number = (Number) jSONArray.opt(i);
                if (number != null) {
                    StorageRecord storageRecord = setItemLabelLink(this.membershipTable.newRecord(), l, number.longValue());
                    vector.add(this.membershipTable.new TableOperation(0, storageRecord));
                }
            }
        }
    }

    /**
     * l2 is the item guid and l is the local label id.
     */
    private StorageRecord setItemLabelLink(StorageRecord storageRecord, Long l, Long l2) {
        storageRecord.set(storageRecord.getFieldIndex("item_guid"), String.valueOf(l2));
        storageRecord.set(storageRecord.getFieldIndex("label_id"), l);
        return storageRecord;
    }

    /**
     * Does nothing unless notificationsEnabled. For DEFAULT labels it notifies once for each item
     * missing locally. For SHARED labels it takes the server items not yet stored for the label,
     * fetches only their name field, and notifies for each returned item added by a user other
     * than the current one. Any error is logged and ends the notifications for this label.
     */
    private void notifyNewLabelItems(JSONObject jsonObject, Long l, List<String> list, String str) {
        try {
            if (this.notificationsEnabled) {
                Label label = Controller.getInstance().getLabels().getLabel(l);
                if (Labels.Origin.DEFAULT.toString().equals(str)) {
                    for (String str2 : list) {
                        getNotificationHandler().onLabelItemAdded(label, str2);
                    }
                } else if (Labels.Origin.SHARED.toString().equals(str)) {
                    List<String> knownItems = Controller.getInstance().getLabels().getStorageManager().getItemGuidsForLabel(l);
                    List<String> serverItems = jsonArrayToStringList(jsonObject.optJSONArray("items"));
                    List<Long> newItemIds = new ArrayList<>();
                    for (String item : serverItems) {
                        if (!knownItems.contains(item)) {
                            // Long.valueOf throws for a non-numeric guid, which the catch below
                            // logs.
                            newItemIds.add(Long.valueOf(item));
                        }
                    }
                    SapiClient sapiSyncClient = getSapiSyncHandler();
                    JSONArray fields = new JSONArray();
                    fields.put("name");
                    JSONArray items = sapiSyncClient.getLabelItems(newItemIds, fields, jsonObject.getString("labelid"));
                    if (items != null) {
                        String currentUserId = currentUserId();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            // Skips null entries and items whose userid matches the current user,
                            // so nobody is notified of their own additions.
                            if (!(item == null || item.optString("userid", "").equals(currentUserId))) {
                                getNotificationHandler().onLabelItemAdded(label, item.optString("id"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> newItemsNotificationErrorMessage(), e);
        }
    }

    /**
     * When notificationsEnabled, notifies each user in the JSON whose userid is not among the
     * users stored for the label. getString throws on an entry without userid, which ends the loop
     * for the remaining users and is logged.
     */
    private void notifyNewUsers(JSONObject jsonObject, Long l) {
        try {
            if (this.notificationsEnabled) {
                Label label = Controller.getInstance().getLabels().getLabel(l);
                List<FamilyMember> knownUsers = LabelUserRepositoryImpl.getInstance().getLabelUsers(l);
                JSONArray users = jsonObject.optJSONArray("users");
                if (users != null && users.length() != 0) {
                    for (int i = 0; i < users.length(); i++) {
                        String userId = users.getJSONObject(i).getString("userid");
                        if (!containsUser(userId, knownUsers)) {
                            getNotificationHandler().onLabelUserAdded(label, userId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> newUsersNotificationErrorMessage(), e);
        }
    }

    private String currentUserId() {
        return Controller.getInstance().getConfiguration().getProfileModel().getUserId();
    }

    /**
     * Removes a label the server reported as deleted; an unknown guid is ignored. The Label is
     * loaded before the row is deleted so its origin can still be read. For DEFAULT labels, items
     * not owned by the current user and linked to no other label are removed, then the label's
     * membership rows and users are deleted.
     */
    private void deleteLabelByGuid(String str) {
        try {
            this.labelTable.open();
            Long labelId = findLabelIdByGuid(str);
            if (labelId != null) {
                Label label = Controller.getInstance().getLabels().getLabel(labelId);
                this.labelTable.delete(labelId);
                // Items are removed while the membership rows still exist, so deleteItemIfUnshared
                // counts this label among an item's labels.
                if (label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
                    removeLabelItems(label);
                }
                deleteLabelMembership(labelId);
                deleteLabelUsers(labelId);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> deleteLabelFailedMessage(), e);
        }
    }

    /**
     * Returns the _id of the first row whose guid matches, or null when none does. Any exception
     * from closing the cursor is ignored.
     */
    private Long findLabelIdByGuid(String str) throws IOException {
        RecordCursor cursor = null;
        try {
            this.labelTable.open();

            FilterCriteria newCriteria = this.labelTable.newCriteria();
            newCriteria.addCondition(this.labelTable.getColumnIndex("guid"), false, 0, str);
            // Only guid and _id are selected, which is all the lookup reads.
            newCriteria.setColumns(new String[]{"guid", "_id"});
            cursor = this.labelTable.select(newCriteria);
            if (!cursor.hasMoreElements()) {
                return null;
            }
            StorageRecord nextElement = cursor.nextElement();
            return nextElement.getLong(nextElement.getFieldIndex("_id"));
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Scans every label row and maps guid to local _id, skipping rows with an empty guid; if two
     * rows share a guid the one read later wins. processLabelResponse uses the map to choose
     * between update and create.
     */
    private Map<String, Long> loadGuidIdMap() throws IOException {
        RecordCursor cursor = null;
        HashMap<String, Long> hashMap = new HashMap<>();
        try {
            this.labelTable.open();
            FilterCriteria criteria = this.labelTable.newCriteria();
            criteria.setColumns(new String[]{"guid", "_id"});
            cursor = this.labelTable.select(criteria);
            while (cursor.hasMoreElements()) {
                StorageRecord nextElement = cursor.nextElement();
                String guid = nextElement.getString(nextElement.getFieldIndex("guid"));
                if (StringUtils.isNotEmpty(guid)) {
                    hashMap.put(guid, nextElement.getLong(nextElement.getFieldIndex("_id")));
                }
            }

        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return hashMap;
    }

    /**
     * Nothing is removed when no plugin matches the label.
     */
    private void removeLabelItems(Label label) {
        List<String> itemGuids = Controller.getInstance().getLabels().getStorageManager().getItemGuidsForLabel(label.getId());
        AbstractSource pluginForLabel = Controller.getInstance().getLabels().getPluginForLabel(Controller.getInstance().getConnector(), label);
        if (pluginForLabel != null) {
            Table activeTable = pluginForLabel.getActiveTable();
            for (String str : itemGuids) {
                deleteItemIfUnshared(activeTable, str);
            }
        }
    }

    /**
     * Removes an item only when it is found, is not owned by the current user, and exactly one
     * label references it. For example, an item linked to labels A and B has a count of 2 and is
     * kept. Callers run this before the label's membership rows change, so a count of 1 means only
     * this label holds it.
     */
    private void deleteItemIfUnshared(Table table, String str) {
        StorageRecord item = MediaMetadataUtils.findItemByGuid(str, table);
        if (item != null && !MediaMetadataUtils.isOwnedByCurrentUser(item) && Controller.getInstance().getLabels().getStorageManager().getLabelIdsForItem(str).size() == 1) {
            MediaMetadataUtils.removeItemFromTable(item.getKey(), table);
        }
    }

    /**
     * Appends delete operations for every membership row of the label to the shared vector without
     * running them; processLabelsArray runs them later. Failures are logged and add nothing.
     */
    private void collectMembershipRows(Long l, Vector<Table.TableOperation> vector) {
        try {
            this.membershipTable.open();
            FilterCriteria criteria = new FilterCriteria();
            criteria.addCondition(this.membershipTable.getColumnIndex("label_id"), false, 0, l);
            vector.addAll(this.membershipTable.getDeleteOperations(criteria));
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> collectMembershipFailedMessage(), e);
        }
    }

    /**
     * Unlike collectMembershipRows, this deletes the label's membership rows at once, since
     * deleteLabelByGuid does not use the shared batch.
     */
    private void deleteLabelMembership(Long l) {
        try {
            this.membershipTable.open();
            FilterCriteria criteria = new FilterCriteria();
            criteria.addCondition(this.membershipTable.getColumnIndex("label_id"), false, 0, l);
            this.membershipTable.deleteMatching(criteria);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> deleteMembershipFailedMessage(), e);
        }
    }

    /**
     * Failures are logged, so the caller goes on with its remaining steps.
     */
    private void deleteLabelUsers(Long l) {
        try {
            LabelUserRepositoryImpl.getInstance().deleteLabelUsers(l);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> deleteUsersFailedMessage(), e);
        }
    }

    /**
     * Linear match on userId; a null userId in the list never matches.
     */
    private boolean containsUser(String str, List<FamilyMember> list) {
        for (FamilyMember familyMember : list) {
            if (str.equals(familyMember.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Created on first use and kept, so notifications gathered during a sync are all shown by the
     * one showNotifications call in syncLabels.
     */
    private LabelEditListener getNotificationHandler() {
        if (this.notificationHandler == null) {
            this.notificationHandler = createNotificationHandler();
        }
        return this.notificationHandler;
    }

    /**
     * Selects every label _id, reloads each full record and passes it to processPendingOperation;
     * an error for one label is logged and the loop goes on. If the table cannot be opened or
     * queried before a cursor exists, the method returns after logging; otherwise the cursor is
     * closed at the end.
     */
    protected void performPendingOperations() {
        Log.debug(TAG_LOG, () -> pendingOperationsMessage());
        RecordCursor cursor = null;
        try {
            try {
                this.labelTable.open();
                FilterCriteria newCriteria = new FilterCriteria();
                newCriteria.setColumns(new String[]{"_id"});
                cursor = this.labelTable.select(newCriteria);
                while (cursor.hasMoreElements()) {
                    // The cursor holds only _id, so the full record is reloaded to read the
                    // deleted flag.
                    StorageRecord itemByKey = MediaMetadataUtils.getItemByKey(cursor.nextElement().getKey(), this.labelTable);
                    try {
                        processPendingOperation(itemByKey);
                    } catch (Exception e) {
                        Log.error(TAG_LOG, () -> pendingOperationErrorMessage(itemByKey), e);
                    }
                }
            } catch (Exception e2) {
                Log.error(TAG_LOG, () -> pendingOperationsErrorMessage(), e2);
                if (cursor == null) {
                    return;
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
    }

    /**
     * Only labels flagged as deleted are acted on: the Label is handed to the label work
     * scheduler.
     */
    private void processPendingOperation(StorageRecord storageRecord) {
        Long labelId = storageRecord.getLong(this.labelTable.getColumnIndex("_id"));
        if (isDeleted(storageRecord)) {
            Log.debug(TAG_LOG, () -> pendingDeleteMessage(labelId));
            Label label = Controller.getInstance().getLabels().getLabel(labelId);
            ServiceLocator.getLabelWorkScheduler().onLabelDeleted(label);
        }
    }

    private boolean isDeleted(StorageRecord storageRecord) {
        // Any non-zero value in the deleted column counts as deleted.
        return storageRecord.getLong(storageRecord.getFieldIndex("deleted")) != 0;
    }

    /**
     * Builds a new handler with a new credentials handler on each call.
     */
    protected SapiHandler createSapiHandler() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new SapiHandler(configuration, configuration.createCredentialsHandler());
    }

    /**
     * Returns 0 when no anchor was ever stored.
     */
    public long getSyncAnchor() {
        return Controller.getInstance().getConfiguration().getLongSetting(LABELS_SYNC_ANCHOR, 0L);
    }

    /**
     * Refreshes each pending origin with a paged request and removes it from the pending set only
     * when the refresh returns normally, so a failed origin stays pending for the next sync.
     */
    protected void refreshAllOrigins() {
        for (Labels.Origin origin : getPendingOrigins()) {
            try {
                Log.debug(TAG_LOG, () -> refreshingOriginMessage(origin));
                refreshOrigin(origin);
                Controller.getInstance().getConfiguration().removePendingLabelsOrigin(origin);
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> refreshOriginFailedMessage(origin));
            }
        }
    }

    private HashSet<Labels.Origin> getPendingOrigins() {
        return Controller.getInstance().getConfiguration().getPendingLabelsOrigins();
    }

    /**
     * An anchor of 0 makes the next syncLabels run a full sync.
     */
    public void resetSyncAnchor() {
        setSyncAnchor(0L);
    }

    /**
     * Sends a paged label request limited to one origin; its response time is discarded, so the
     * anchor is not changed.
     */
    public void refreshOrigin(Labels.Origin origin) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", new JSONObject().put("origin", new JSONArray(new Vector(Collections.singletonList(origin)))));
        sendLabelsRequest(jsonObject, true);
    }

    /**
     * Saves the anchor and notifies configuration listeners of the change.
     */
    public void setSyncAnchor(long anchor) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveLong(LABELS_SYNC_ANCHOR, anchor);
        configuration.notifyConfigurationChanged();
    }

    /**
     * Exits when not connected. Notifications start off so that the upload and origin refreshes
     * stay silent. With anchor 0 a full sync runs and its response time becomes the anchor;
     * otherwise the incremental path enables notifications, fetches changes and shows them. The
     * anchor is saved even when an Exception was caught: for example, a stored 1500 with a changes
     * response of 1800 saves 1800, a response without responsetime keeps 1500, and a failing full
     * sync saves 0 again. Pending operations run last.
     */
    public void syncLabels() {
        Log.info(TAG_LOG, () -> startingSyncMessage());
        if (!ServiceLocator.getFeatureFlags().isConnected()) {
            Log.info(TAG_LOG, () -> noConnectionMessage());
            return;
        }
        // Reset on every run, since an earlier incremental run leaves it true.
        this.notificationsEnabled = false;
        if (Controller.getInstance().getConfiguration().isCollaborativeLabelRefreshPending()) {
            uploadLocalLabels();
        }
        refreshAllOrigins();
        long syncAnchor = getSyncAnchor();
        try {
            if (syncAnchor == 0) {
                syncAnchor = fullSync();
            } else {
                this.notificationsEnabled = true;
                long changesAnchor = fetchChanges(syncAnchor);
                // A result of 0 means the changes response gave no time, so the old anchor is
                // kept.
                if (changesAnchor != 0) {
                    syncAnchor = changesAnchor;
                }
                try {
                    getNotificationHandler().showNotifications();
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> notificationsErrorMessage(), e);
                }
            }
        } catch (Exception e2) {
            Log.error(TAG_LOG, () -> syncErrorMessage(), e2);
        } catch (Throwable th) {
            long anchor = syncAnchor;
            Log.info(TAG_LOG, () -> syncCompletedMessage(anchor));
            setSyncAnchor(syncAnchor);
            throw th;
        }
        long anchor = syncAnchor;
        Log.info(TAG_LOG, () -> syncCompletedMessage(anchor));
        setSyncAnchor(syncAnchor);
        // Runs after the anchor is saved, so a failure here leaves the new anchor in place.
        performPendingOperations();
    }

    /**
     * Requests labels of all origins page by page and returns the first non-zero response time; if
     * no page carries one the result is 0 and the next sync is full again.
     */
    private long fullSync() throws Exception {
        Log.info(TAG_LOG, () -> slowSyncMessage());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", new JSONObject().put("origin", new JSONArray(new Vector(Labels.Origin.getAllOrigins()))));
        return sendLabelsRequest(jsonObject, true);
    }

    /**
     * Gathers every guid from the collaborative label cursor and asks the server again for those
     * labels in DEFAULT and SHARED origins. The pending flag is cleared only after the request
     * returns normally, so an exception leaves it set and the upload runs again next sync.
     */
    private void uploadLocalLabels() {
        RecordCursor cursor = null;
        try {
            try {
                cursor = CollaborativeLabelsManager.createDefault().openLabelTable(null, false);
                List<String> guids = new ArrayList<>();
                while (cursor.hasMoreElements()) {
                    StorageRecord nextElement = cursor.nextElement();
                    guids.add(nextElement.getStringValue(nextElement.getFieldIndex("guid")));
                }
                List<String> origins = new ArrayList<>();
                origins.add(Labels.Origin.DEFAULT.toString());
                origins.add(Labels.Origin.SHARED.toString());
                // An empty guid list sends nothing, yet the flag below is still cleared.
                sendLabelIdsWithOrigins(guids, origins);
                Controller.getInstance().getConfiguration().setCollaborativeLabelRefreshPending(false);
                Controller.getInstance().getConfiguration().notifyConfigurationChanged();
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> refreshScratchMessage(), e);
                if (cursor == null) {
                    return;
                }
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
    }

    /**
     * Sends nothing for an empty id list; otherwise one non-paged request with all ids and the
     * given origins, whose response time is discarded.
     */
    private void sendLabelIdsWithOrigins(List<String> list, List<String> list2) throws Exception {
        if (!list.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            JSONArray ids = new JSONArray();
            for (String str : list) {
                ids.put(str);
            }

            JSONArray origins = new JSONArray(new Vector(list2));

            jsonObject.put("data", new JSONObject().put("labelids", ids).put("origin", origins));

            sendLabelsRequest(jsonObject, false);
        }
    }

    /**
     * Returns true when at least one label row matches the dirty condition. Any exception during
     * the query yields false, and errors from closing the cursor are ignored.
     */
    public boolean hasDirtyLabels() {
        RecordCursor cursor = null;
        try {
            try {
                this.labelTable.open();

                FilterCriteria newCriteria = this.labelTable.newCriteria();
                newCriteria.addCondition(this.labelTable.getColumnIndex("dirty"), true, 0, 1);
                newCriteria.setColumns(new String[]{"_id"});

                cursor = this.labelTable.select(newCriteria);
                return cursor.hasMoreElements();
            } catch (Exception ignored) {
                return false;
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The four checks run left to right and stop at the first true one, so the table query in
     * hasDirtyLabels is skipped when the anchor is 0.
     */
    public boolean needsSync() {
        return getSyncAnchor() == 0 || hasDirtyLabels() || !getPendingOrigins().isEmpty() || Controller.getInstance().getConfiguration().isCollaborativeLabelRefreshPending();
    }

    /**
     * Puts the guid into exactly one list: the first when the item exists in the label's item
     * table, the second when it does not.
     */
    private void classifyItem(JSONObject jsonObject, String str, List<String> list, List<String> list2) throws Exception {
        StorageRecord item = MediaMetadataUtils.findItemByGuid(str, getLabelTable(jsonObject));
        if (item != null) {
            list.add(str);
        }
        if (item == null) {
            list2.add(str);
        }
    }

    /**
     * Used for new DEFAULT labels; only the shareditems array is classified, and a missing array
     * leaves both lists empty.
     */
    private void classifySharedItems(JSONObject jsonObject, List<String> list, List<String> list2) throws Exception {
        JSONArray sharedItems = jsonObject.optJSONArray("shareditems");
        if (sharedItems != null) {
            for (int i = 0; i < sharedItems.length(); i++) {
                String guid = sharedItems.getString(i);
                if (guid != null) {
                    classifyItem(jsonObject, guid, list, list2);
                }
            }
        }
    }

    /**
     * Stored items that appear in neither server array are passed to deleteItemIfUnshared, then
     * every server shared item is classified as local or missing. For example, stored [1,2,3],
     * items [1] and shareditems [3,4] leave only 2 for removal, and 3 and 4 are classified.
     */
    private void reconcileLabelItems(JSONObject jsonObject, Long l, List<String> list, List<String> list2) throws Exception {
        JSONArray items = jsonObject.optJSONArray("items");
        JSONArray sharedItems = jsonObject.optJSONArray("shareditems");
        List<String> knownItems = Controller.getInstance().getLabels().getStorageManager().getItemGuidsForLabel(l);
        List<String> itemList = jsonArrayToStringList(items);
        List<String> sharedItemList = jsonArrayToStringList(sharedItems);
        Table labelTable = getLabelTable(jsonObject);
        for (String str : knownItems) {
            if (!sharedItemList.contains(str) && !itemList.contains(str)) {
                deleteItemIfUnshared(labelTable, str);
            }
        }
        for (String str2 : sharedItemList) {
            classifyItem(jsonObject, str2, list, list2);
        }
    }

    /**
     * A null array gives an empty list; each entry is converted with optString.
     */
    private List<String> jsonArrayToStringList(JSONArray jSONArray) throws JSONException {
        if (jSONArray == null) {
            return new ArrayList<>();
        }
        List<String> arrayList = new ArrayList<>();
        for (int i = 0; i < jSONArray.length(); i++) {
            arrayList.add(jSONArray.optString(i));
        }
        return arrayList;
    }

    /**
     * Includes the full request JSON; sendLabelsRequest logs it at trace level.
     */
    private static String requestMessage(JSONObject request) {
        return "Retrieving labels information with request: " + request.toString();
    }

    private static String updatingLabelMessage(Long l) {
        return "updating label " + l;
    }

    private static String incrementalSyncMessage(long anchor) {
        return "Performing incremental labels sync with anchor: " + anchor;
    }

    /**
     * Includes the full changes response; fetchChanges logs it at trace level only when the
     * response is not null.
     */
    private static String changesResponseMessage(JSONObject response) {
        return "Incremental changes response: " + response.toString();
    }

    /**
     * Names the label by its storage key.
     */
    private static String pendingOperationErrorMessage(StorageRecord storageRecord) {
        return "Error while performing pending operation for label: " + storageRecord.getKey();
    }

    private static String pendingDeleteMessage(Long l) {
        return "Pending delete found for label with id: " + l;
    }

    private static String refreshingOriginMessage(Labels.Origin origin) {
        return "refreshing all labels with origin " + origin;
    }

    private static String refreshOriginFailedMessage(Labels.Origin origin) {
        return "unable to rerfesh labels with origin " + origin;
    }

    /**
     * The anchor passed here is the value syncLabels is about to save.
     */
    private static String syncCompletedMessage(long anchor) {
        return "Labels sync completed, updating sync anchor: " + anchor;
    }

    private static String parseUsersErrorMessage(String guid) {
        return "Error parsing or storing users of label with guid " + guid;
    }

    private static String collectMembershipFailedMessage() {
        return "Delete from labels membership failed";
    }

    private static String deleteUsersFailedMessage() {
        return "Delete from labels users failed";
    }

    private static String deleteLabelFailedMessage() {
        return "Failed add new label";
    }

    private static String addNewLabelFailedMessage() {
        return "Failed add new label";
    }

    private static String updateLabelFailedMessage() {
        return "Failed add new label";
    }

    private static String refreshScratchMessage() {
        return "Error refreshing from scratch the CollaborativeLabel";
    }

    private static String pendingOperationsErrorMessage() {
        return "Error while performing pending operations";
    }

    private static String pendingOperationsMessage() {
        return "Perform pending operations on labels";
    }

    private static String slowSyncMessage() {
        return "Performing slow labels sync";
    }

    private static String startingSyncMessage() {
        return "Starting labels sync";
    }

    private static String noConnectionMessage() {
        return "No connection, cancelling sync";
    }

    private static String notificationsErrorMessage() {
        return "Error showing the label notifications";
    }

    private static String syncErrorMessage() {
        return "Something went wrong during labels sync";
    }

    private static String nullUserIdMessage() {
        return "UserId in server response is null: cannot create the user";
    }

    private static String newItemsNotificationErrorMessage() {
        return "Error handling the notifications for new items during the label sync";
    }

    private static String newUsersNotificationErrorMessage() {
        return "Error handling the notifications for new users during the label sync";
    }

    private static String deleteMembershipFailedMessage() {
        return "Delete from labels membership failed";
    }
}
