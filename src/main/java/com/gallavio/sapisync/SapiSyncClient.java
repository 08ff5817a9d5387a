package com.gallavio.sapisync;

import app.mediasync.MediaSyncCallbacks;
import app.sync.anchor.AnchorState;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.contacts.sync.ContactsSyncConfig;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncClient;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import sapi.SapiFactory;

/**
 * Reads the items of the cloud library through the server's SAPI: the ids of a type, the items of
 * a list of ids and the changes since a point in time. As a SyncClient it runs the sync of a
 * source: it lists what the server holds (full sync) or what changed since the source's anchor,
 * hands the items to the source and moves the anchor to the server's time.
 */
public class SapiSyncClient implements SyncClient {

    /** Ids of the items on the server and the server time they were read at. */
    public static class IdList {
        public ArrayList<String> itemIds = new ArrayList<String>();
        public long timestamp;
    }

    /** A page of items (JSON objects) and the server time it was read at. */
    public static class ItemsPage {
        public JSONArray items;
        public long timestamp;
    }

    /** Items added, updated and deleted on the server since a point in time. */
    public static class ChangeSet {
        public long timestamp;
        public JSONArray newItems;
        public JSONArray updatedItems;
        public JSONArray deletedItems;
        public JSONArray updatedServices;
    }

    /** One item as the server sent it and its etag. */
    public static class Payload {
        public final JSONObject body;
        public final String encoding;

        public Payload(JSONObject body, String encoding) {
            this.body = body;
            this.encoding = encoding;
        }
    }

    private static final List<String> MEDIA_TYPES = java.util.Arrays.asList("picture", "video", "audio", "file");

    private final SapiHandler handler;
    private final auth.Credentials credentials;
    private volatile boolean cancelled;
    private String itemType;

    public SapiSyncClient(Configuration configuration) {
        this(configuration, configuration.createCredentialsHandler());
    }

    /** The server address and the session come from the configuration. */
    public SapiSyncClient(ContactsSyncConfig syncConfig, SyncMlDeviceInfo deviceInfo, Configuration configuration) {
        this(configuration);
    }

    /** Calls made with the given credentials instead of the stored ones (a sign-up check). */
    public SapiSyncClient(Configuration configuration, auth.Credentials credentials) {
        this.handler = new SapiHandler(configuration, credentials);
        this.credentials = credentials;
    }

    /** Logs in with this client's basic credentials (login/login); a refused login throws. */
    public void login() throws SapiException {
        Vector<String> params = new Vector<String>();
        auth.BasicCredentials basic = credentials == null ? null : credentials.getBasicCredentials();
        if (basic != null) {
            params.add("login=" + android.net.Uri.encode(basic.getUsername()));
            params.add("password=" + android.net.Uri.encode(basic.getPassword()));
        }
        call("login", "login", params, null);
    }

    /** The type of the items this client reads ("folder", "family", or media by default). */
    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void cancel() {
        cancelled = true;
    }

    private void checkCancelled() throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    @Override
    public void sync(SyncSource syncSource, int syncMode, boolean askServerCaps) throws SyncException {
        BaseSyncSource source = (BaseSyncSource) syncSource;
        SapiFactory factory = (SapiFactory) syncSource;
        AnchorState anchor = (AnchorState) source.getSyncAnchor();
        boolean full = syncMode == 201 || syncMode == 205 || anchor.getEndId() == 0;
        SapiSyncTask task = factory.createSyncTask(this);
        source.beginSync(syncMode);
        try {
            long serverTime;
            if (full) {
                serverTime = receiveAll(source, factory, task);
            } else {
                serverTime = receiveChanges(source, factory, task, anchor.getEndId());
            }
            anchor.setEndId(serverTime);
        } catch (SapiException e) {
            throw new SyncException(400, e.toString());
        } finally {
            source.endSync();
        }
    }

    private long receiveAll(BaseSyncSource source, SapiFactory factory, SapiSyncTask task)
            throws SapiException, SyncException {
        SapiSyncTask.SyncToken token = null;
        long serverTime = 0;
        do {
            checkCancelled();
            SapiSyncTask.Result page = task.fetchPage(token, null);
            if (serverTime == 0) {
                serverTime = page.timestamp;
            }
            if (page.itemsPage != null) {
                source.applyChanges(toSyncItems(source, factory, page.itemsPage.items));
            }
            token = page.nextToken;
        } while (token != null);
        return serverTime;
    }

    private long receiveChanges(BaseSyncSource source, SapiFactory factory, SapiSyncTask task, long from)
            throws SapiException, SyncException {
        checkCancelled();
        SapiSyncTask.Batch batch = task.fetchBatch(from);
        ChangeSet changes = batch.changes;
        if (changes == null) {
            return from;
        }
        Vector<SyncItem> items = new Vector<SyncItem>();
        JSONArray changed = new JSONArray();
        append(changed, changes.newItems);
        append(changed, changes.updatedItems);
        if (changed.length() > 0) {
            SapiSyncTask.Result result = task.fetchChanges(changed, null);
            if (result.itemsPage != null) {
                items.addAll(toSyncItems(source, factory, result.itemsPage.items));
            }
        }
        if (changes.deletedItems != null) {
            for (int i = 0; i < changes.deletedItems.length(); i++) {
                String luid = source.getLuid(changes.deletedItems.optString(i));
                if (luid != null) {
                    items.add(new SyncItem(luid, source.getType(), 'D', null));
                }
            }
        }
        checkCancelled();
        source.applyChanges(items);
        return changes.timestamp;
    }

    /**
     * Items the source already holds (by guid, or as the twin of a local file) become updates of
     * the local item; the others are new.
     */
    private Vector<SyncItem> toSyncItems(BaseSyncSource source, SapiFactory factory, JSONArray json)
            throws SyncException {
        Vector<SyncItem> items = new Vector<SyncItem>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String guid = item.optString("id");
            String luid = source.getLuid(guid);
            try {
                SyncItem syncItem = factory.createItem(luid != null ? luid : guid, source.getType(),
                        luid != null ? 'U' : 'N', null, item, item.optString("etag", null));
                if (luid == null && source instanceof MediaSyncCallbacks) {
                    SyncItem twin = ((MediaSyncCallbacks) source).findTwin(syncItem);
                    if (twin != null) {
                        syncItem = factory.createItem(twin.getKey(), source.getType(), 'U', null, item,
                                item.optString("etag", null));
                    }
                }
                items.add(syncItem);
            } catch (JSONException e) {
                throw new SyncException(400, e.getMessage());
            }
        }
        return items;
    }

    /**
     * Throws a SapiException for an answer that is missing (when required) or that carries an
     * error.
     */
    public static void checkResponse(JSONObject response, String message, boolean required) throws SapiException {
        if (response == null) {
            if (required) {
                throw new SapiException("UNKNOWN", message);
            }
            return;
        }
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            throw new SapiException(error.optString("code"), message, error.optString("message"));
        }
    }

    private JSONObject call(String resource, String action, Vector<String> params, JSONObject body) throws SapiException {
        try {
            JSONObject response = handler.query(resource, action, params, null, body, body == null ? "GET" : "POST");
            checkResponse(response, resource + " " + action + " failed", true);
            return response;
        } catch (HttpErrorException e) {
            // A refusal of the server, by its HTTP status ("HTTP-401" wrong credentials, ...).
            SapiException se = new SapiException("HTTP-" + e.getCode(), resource + " " + action + " failed");
            se.initCause(e);
            throw se;
        } catch (IOException e) {
            SapiException se = new SapiException.NoConnection();
            se.initCause(e);
            throw se;
        } catch (JSONException e) {
            SapiException se = new SapiException.Unknown();
            se.initCause(e);
            throw se;
        }
    }

    private static String resourceFor(String itemType) {
        if ("folder".equals(itemType)) {
            return "media/folder";
        }
        if ("family".equals(itemType)) {
            // The items shared with the user's family (FamilyPropertyNames), not the user's library.
            return "family/media";
        }
        return MEDIA_TYPES.contains(itemType) ? "media/" + itemType : "media";
    }

    /** The items of the answer, whatever key ("media", "pictures", ...) the server lists them under. */
    private static JSONArray itemsOf(JSONObject data) {
        JSONArray items = new JSONArray();
        if (data == null) {
            return items;
        }
        Iterator keys = data.keys();
        while (keys.hasNext()) {
            JSONArray list = data.optJSONArray((String) keys.next());
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    items.put(list.opt(i));
                }
            }
        }
        return items;
    }

    private IdList readIds(String itemType, Vector<String> params, JSONObject body) throws SapiException {
        JSONObject response = call(resourceFor(itemType), "get", params, body);
        IdList ids = new IdList();
        ids.timestamp = response.optLong("responsetime", System.currentTimeMillis());
        JSONArray items = itemsOf(response.optJSONObject("data"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                ids.itemIds.add(item.optString("id"));
            }
        }
        return ids;
    }

    /**
     * The type parameter of the given media types, or null when they are not media types. A media
     * source's task carries the source's types (e.g. picture and video) as its label and requested
     * ids (GallavioMediaSyncSource.createSyncTask).
     */
    private static String typeParam(Vector<String> mediaTypes) {
        if (mediaTypes == null || mediaTypes.isEmpty() || !MEDIA_TYPES.containsAll(mediaTypes)) {
            return null;
        }
        return "type=" + StringUtils.join(mediaTypes, ",");
    }

    /**
     * The ids of all the items of a type (of the signed-in user), optionally in some labels; a
     * media source's label ids are its media types, of which the items are.
     */
    public IdList getItemIds(String itemType, String period, String sourceId, Vector<String> labelIds,
                             List<String> fields) throws SapiException {
        Vector<String> params = new Vector<String>();
        JSONObject body = new JSONObject();
        try {
            body.put("fields", new JSONArray().put("id"));
            if (typeParam(labelIds) != null) {
                params.add(typeParam(labelIds));
            } else if (labelIds != null && !labelIds.isEmpty()) {
                body.put("labelids", new JSONArray(labelIds));
            }
        } catch (JSONException e) {
            throw new SapiException("UNKNOWN", e.getMessage());
        }
        return readIds(itemType, params, body);
    }

    /** The ids of the items of the signed-in user, optionally with extra data (such as a shared label id). */
    public IdList getSourceCursor(String sourceId, JSONArray fields, String fieldNames, Map<String, String> data)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        JSONObject body = new JSONObject();
        try {
            body.put("fields", new JSONArray().put("id"));
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            throw new SapiException("UNKNOWN", e.getMessage());
        }
        return readIds(null, params, body);
    }

    /** The items with the given ids, with the given fields (all when none). */
    public ItemsPage getItems(JSONArray ids, JSONArray fields, String fieldNames, Map<String, String> extraParams)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                params.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("ids", ids);
            if (fields != null) {
                body.put("fields", fields);
            }
        } catch (JSONException e) {
            throw new SapiException("UNKNOWN", e.getMessage());
        }
        JSONObject response = call("folder".equals(itemType) || "family".equals(itemType) ? resourceFor(itemType) : "media",
                "get", params, body);
        ItemsPage page = new ItemsPage();
        page.items = itemsOf(response.optJSONObject("data"));
        page.timestamp = response.optLong("responsetime", System.currentTimeMillis());
        return page;
    }

    /**
     * The items (media of the requested types, folders, or the items shared with the family) added,
     * updated and (when asked) deleted since the given server time.
     */
    public ChangeSet getChanges(long from, Vector<String> ids, String fields, boolean includeDeleted)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        params.add("from=" + from);
        if (typeParam(ids) != null) {
            params.add(typeParam(ids));
        } else {
            params.add("type=" + ("folder".equals(itemType) || "family".equals(itemType) ? itemType
                    : StringUtils.join(MEDIA_TYPES, ",")));
        }
        JSONObject response = call("profile/changes", "get", params, null);
        ChangeSet changes = new ChangeSet();
        changes.timestamp = response.optLong("responsetime", System.currentTimeMillis());
        changes.newItems = new JSONArray();
        changes.updatedItems = new JSONArray();
        changes.deletedItems = new JSONArray();
        JSONObject byType = response.optJSONObject("data");
        if (byType != null) {
            Iterator types = byType.keys();
            while (types.hasNext()) {
                JSONObject kinds = byType.optJSONObject((String) types.next());
                if (kinds == null) {
                    continue;
                }
                append(changes.newItems, kinds.optJSONArray("N"));
                append(changes.updatedItems, kinds.optJSONArray("U"));
                if (includeDeleted) {
                    append(changes.deletedItems, kinds.optJSONArray("D"));
                }
            }
        }
        return changes;
    }

    /** Adds the values of source that target lacks: an id both new and updated is one change. */
    private static void append(JSONArray target, JSONArray source) {
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                boolean known = false;
                for (int j = 0; j < target.length() && !known; j++) {
                    known = String.valueOf(target.opt(j)).equals(String.valueOf(source.opt(i)));
                }
                if (!known) {
                    target.put(source.opt(i));
                }
            }
        }
    }
}
