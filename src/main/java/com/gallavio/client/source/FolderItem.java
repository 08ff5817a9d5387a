package com.gallavio.client.source;

import org.json.JSONException;
import org.json.JSONObject;

import sapi.SapiItem;

/**
 * Wraps a FolderInfo parsed from fldObj. A null fldObj yields a folder with default fields.
 */
public class FolderItem extends SapiItem{
	
	private FolderInfo folder = null;

	public FolderItem(String serverUrl, String cookieData,
			char itemStatus, String name, JSONObject fldObj,String eTag)  throws JSONException{
		super(serverUrl, cookieData, itemStatus, name);
		this.folder = new FolderInfo(fldObj);		
	}

	public FolderInfo getFolder() {
		return folder;
	}
}
