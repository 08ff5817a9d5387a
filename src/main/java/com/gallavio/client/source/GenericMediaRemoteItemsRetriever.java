/*
 * Fetches media items from the sync server on behalf of a sync task, in three modes. The first is
 * paging over an id list fetched once. The second is change batches since a token. The third is
 * cursor requests for a source or a shared label. Each constructor fixes the item type on the
 * shared SapiSyncClient, and subclasses supply the item field names through getFieldNames. Paging
 * keeps its state inside the returned token, whose id list is consumed as pages are read.
 */
package com.gallavio.client.source;

import org.json.JSONArray;
import org.json.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.sapisync.SapiSyncClient.ChangeSet;
import com.gallavio.sapisync.SapiSyncClient.IdList;
import com.gallavio.sapisync.SapiSyncClient.ItemsPage;
import com.gallavio.sapisync.SapiSyncTask;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class GenericMediaRemoteItemsRetriever implements SapiSyncTask {
	
	private static final String LOG_TAG = "GenericMediaRemoteItemsRetriever";

	private SapiSyncClient sapiClient;

	/**
	 * The maximum number of ids sent in a single getItems request.
	 */
	private int pageSize;
	
	private Vector<String> labelIds;
	private String itemType;
	
	private Vector<String> requestedIds;
	private List<String> fields;
	private List<String> excludedFields;

    private boolean includeDeleted;

	private String sourceId;

    private Map<String, String> extraParams;

    /**
     * Wraps a single label id and a single requested id into one-element vectors, or empty ones
     * when null. sourceId stays null.
     */
    public GenericMediaRemoteItemsRetriever(SapiSyncClient sapiClient, String itemType, String labelId, String requestedId, Vector<String> fields, List<String> excludedFields) {
		pageSize = 100;
		
		this.sapiClient = sapiClient;
		this.itemType=itemType;
		sapiClient.setItemType(itemType);
		labelIds = new Vector<String>();
		if (labelId != null) {
			labelIds.add(labelId);
		}
		requestedIds = new Vector<String>();
		if (requestedId != null) {
			requestedIds.add(requestedId);
		}
		this.fields = fields;
		this.excludedFields = excludedFields;
		this.includeDeleted = false;
	}
    
    
	/**
	 * Takes the vectors as given rather than copying them.
	 */
	public GenericMediaRemoteItemsRetriever(SapiSyncClient sapiClient, String itemType,  String sourceId,  Vector<String> labelIds,Vector<String> requestedIds, Vector<String> fields, List<String> excludedFields) {
		pageSize = 100;
		
		this.sapiClient = sapiClient;		
		this.itemType = itemType;
		sapiClient.setItemType(itemType);
		this.sourceId=sourceId;
		this.labelIds = labelIds;
		this.requestedIds = requestedIds;
		this.fields = fields;
		this.excludedFields = excludedFields;
		this.includeDeleted = false;
	}

	public abstract List<String> getFieldNames();
	
	/**
	 * Turns getFieldNames into the JSON array sent as the per-item field list.
	 */
	private JSONArray buildFieldList(){
		List<String> itemFields = getFieldNames();
		JSONArray ja = new JSONArray();
		Iterator<String> it = itemFields.iterator();
		while(it.hasNext()) {
			ja.put(it.next());
		}
		return ja;
	}


	/**
	 * Paging token that carries the remaining, not yet fetched ids between fetchPage calls.
	 */
	private class PagedItems implements SyncToken {

		public IdList items = null;

		private PagedItems(IdList items){
			this.items = items;
		}
	}


	/**
	 * The first change set becomes the accumulator, and its timestamp is the only one kept. Later
	 * sets only have their new, updated and deleted arrays appended.
	 */
	private void accumulate(Batch accumulator, ChangeSet chab) {		
		
		if (chab != null) {
			if (accumulator.changes == null) {
				accumulator.changes = chab;				
				accumulator.timestamp = chab.timestamp;
			} else {
				mergeInto(chab, accumulator.changes);
			}
		} 
	}


	@Override
	public Result fetchPage(SyncToken token, ArrayList<String> ids_to_skip) throws SapiException {
		// A missing token, or one whose list is empty, starts over with a fresh full id list.
		IdList ids = ((PagedItems) token) == null || ((PagedItems) token).items.itemIds.isEmpty()
				? fetchAllItems() : ((PagedItems) token).items;
		JSONArray pageOfIds = new JSONArray();
		// Removes ids from the shared list as it goes. Skipped ids do not count toward the page
		// size, so one call can consume more than 100 ids. For example, 250 ids with none skipped
		// give pages of 100, 100 and 50, and only the first two return a nextToken.
		while(pageOfIds.length() < pageSize && !ids.itemIds.isEmpty()) {
			String item_id = ids.itemIds.remove(0);
			if (ids_to_skip == null || !ids_to_skip.contains(item_id)) {
				pageOfIds.put(item_id);
			} else {				
				Log.infoLazy(LOG_TAG, () -> skipMessage(item_id));				
			}
		}
		
		// If every id taken was skipped, the page is empty and fetchItems returns null, so
		// itemsPage is null.
		ItemsPage itemsPage = fetchItems(pageOfIds, buildFieldList());
		
		Result result = new Result();
		result.itemsPage = itemsPage;
		
		result.timestamp = ids.timestamp;
		// The token reuses the same IdList, so the next call continues where this one stopped.
		if (!ids.itemIds.isEmpty()) {
			result.nextToken = new PagedItems(ids);
		}

		return result;
	}

	private static String skipMessage(String item_id) {
	    return "skipping item id: " + item_id;
    }

    private IdList fetchAllItems() throws SapiException {
		return sapiClient.getItemIds(itemType, "yearly", sourceId, labelIds,fields);
	}

	private ItemsPage fetchItems(JSONArray pageOfIds, JSONArray fields) throws SapiException {
		// Returns null instead of calling the server when there are no ids.
		return pageOfIds == null || pageOfIds.length() == 0 ? null :
				sapiClient.getItems(pageOfIds, fields, StringUtils.join(this.fields),extraParams);
	}

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }
    
	@Override
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	@Override
	public Result fetchChanges(JSONArray allids, JSONArray fields) throws SapiException {

		// With no ids, the result has neither a page nor a timestamp and never has a next token.
		ItemsPage itemsPage = fetchItems(allids, fields);
		
		Result result = new Result();
		result.nextToken = null;
		if(itemsPage != null) {
			result.itemsPage = itemsPage;
			result.timestamp = itemsPage.timestamp;
		}
		return result;
	}	
	
	@Override
	public Result fetchWithIds(JSONArray ids) throws SapiException {
		JSONArray fields = buildFieldList();
		return fetchChanges(ids, fields);
	}	

	@Override
	public Cursor fetchFirstPage(String sourceId) throws SapiException {
		JSONArray fields = buildFieldList();
		return this.fetchCursor(sourceId, fields,null);
    }

	@Override
	public Cursor fetchFirstLabelPage(String sourceId, String labelId) throws SapiException {
		JSONArray fields = buildFieldList();
		return this.fetchCursor(sourceId, fields, labelId);
	}

    @Override
    public Cursor fetchCursor(String sourceId, JSONArray fields, String labelId) throws SapiException {
        Cursor cursor = new Cursor();

        // A source id that is not a number is rejected before any request. The
        // NumberFormatException is kept as a suppressed cause of SapiException.Unknown.
        try {
            // check this is really a long
            Long.parseLong(sourceId);
        } catch (NumberFormatException nfe) {
            Log.debugLazy(LOG_TAG, ()->errorMessage(nfe));
            SapiException nfe1 = new SapiException.Unknown();
            nfe1.addSuppressed(nfe);
            throw nfe1;
        }

        Map<String, String>  datas = null;
        String fieldNames = null;
        // A label request sends only the shared_labelid parameter and no field names. Otherwise
        // the joined field list is sent and there are no extra parameters.
        if(labelId!=null){
            datas=new HashMap<>();
            datas.put("shared_labelid",labelId);
        }else{
            fieldNames = StringUtils.join(this.fields);
        }

        IdList ids1= this.sapiClient.getSourceCursor(sourceId, fields, fieldNames, datas);
	    cursor.idList = ids1;
        // fails on a missing id list
        long timestamp = ids1.timestamp;
        return cursor;
    }

    private static String errorMessage(NumberFormatException nfe) {
        return nfe.getMessage();
    }

	@Override
	public Batch fetchBatch(long token) throws SapiException {

	    Batch result = new Batch();

		// Only a positive token with excluded fields splits the request. For example, fields
		// [name, exif, size], excluded [exif] and token 42 give getChanges(0, ...) for exif, then
		// one getChanges(42, ...) for name and size. The batch timestamp then comes from the exif
		// call. "omh" is always fetched from the token even when excluded.
		if (token > 0
                && excludedFields != null && excludedFields.size() > 0) {
			// Excluded fields are fetched one by one from the beginning
			Vector<String> fieldsToFetch = new Vector<String>();
			Iterator<String> it = fields.iterator();
			while (it.hasNext()) {
				String field = it.next();
				if (excludedFields.contains(field) && !"omh".equals(field)) {
					accumulate(result, sapiClient.getChanges(0, requestedIds, field, includeDeleted));
				} else {
					fieldsToFetch.add(field);
				}
			}
			if (!fieldsToFetch.isEmpty()) {
				accumulate(result, sapiClient.getChanges(token, requestedIds,  StringUtils.join(fieldsToFetch), includeDeleted));
			}
		} else {
			accumulate(result, sapiClient.getChanges(token, requestedIds, StringUtils.join(fields), includeDeleted));
		}
		return result;
	}
	
	private static String errorMessage() {
        return "Failed to join JSONArray items";
    }

	/**
	 * Copies a and then b into a new array, and a null side counts as empty. On a JSONException
	 * the error is logged and the partial copy is returned.
	 */
	private static JSONArray joinArrays(JSONArray a, JSONArray b) {
		JSONArray result = new JSONArray();
		try {
			if (a != null) {
				for (int i=0; i<a.length(); i++) {
					result.put(a.get(i));
				}
			}
			if (b != null) {
				for (int i=0; i<b.length(); i++) {
					result.put(b.get(i));
				}
			}
		} catch (JSONException e) {
			Log.errorLazy(LOG_TAG, ()->errorMessage(), e);
		}
		return result;
	}

	/**
	 * Replaces each target array with target items followed by source items.
	 */
	private void mergeInto(ChangeSet source, ChangeSet target) {
		target.newItems = joinArrays(target.newItems, source.newItems);
		target.updatedItems = joinArrays(target.updatedItems, source.updatedItems);
		target.deletedItems = joinArrays(target.deletedItems, source.deletedItems);		
	}
	
    @Override
    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
