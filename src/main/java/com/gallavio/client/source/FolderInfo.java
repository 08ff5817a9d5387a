/*
 * Holds one folder's description: local id, name, device, parent, media types, date, remote id,
 * revision, status and a magic flag. It is built either from a local id and name or from a server
 * JSON object.
 */
package com.gallavio.client.source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfo {

	private long folderId;
	private String name;
	private String deviceName;
	private String parentId;
	private String[] mediaTypes;
	private long date;
	private String remoteId;
	private long revision;
	private String status;
	/**
	 * 1 marks a magic folder and 0 a default/user folder. The JSON constructor only ever stores 0
	 * or 1.
	 */
	private long magic;

	public FolderInfo(long folderId, String name) {
		this.folderId = folderId;
		this.name = name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public long getFolderId() {
		return folderId;
	}

	public long getDate() {
		return date;
	}

	public String[] getMediaTypes() {
		return mediaTypes;
	}

	/**
	 * Equality needs the same local id and equal names. A folder built from JSON keeps folderId 0,
	 * so two such folders compare by name alone.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof FolderInfo))
			return false;

		FolderInfo folder = (FolderInfo) obj;
		return folder.getFolderId() == this.getFolderId()
				&& this.getName().equals(folder.getName());
	}

	public String getName() {
		return name;
	}
	public String getParentId() {
		return parentId;
	}

	public long getRevision() {
		return revision;
	}
	public String getStatus() {
		return status;
	}
	public long getMagic() {
		return magic;
	}
	/**
	 * Only the value 1 counts, so any other stored number reads as not magic.
	 */
	public boolean isMagic() {
		return magic == 1;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setMediaTypes(String[] mediaTypes) {
		this.mediaTypes = mediaTypes;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 
	 * @param magic set a magic folder
	 * 		  0 default/user folder
	 * 		  1 magic folder
	 */
	public void setMagic(long magic) {
		this.magic = magic;
	}

	@Override
	public String toString() {
		return "Folder [id=" + folderId + ", name=" + name + " device= "
				+ deviceName + " ]";
	}

	/**
	 * A null object returns at once and leaves every field at its default. optString turns a
	 * missing name, id, devicename or status into an empty string. A missing parentid stays null,
	 * a missing date becomes 0, and a missing mediatypes array leaves mediaTypes null.
	 */
	public FolderInfo(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null)
			return;
		this.name = jsonObj.optString("name");
		this.remoteId = jsonObj.optString("id");
		this.deviceName = jsonObj.optString("devicename");
		this.status = jsonObj.optString("status");
		boolean magic = jsonObj.optBoolean("magic", false);
		this.magic = magic ? 1:0;
		this.parentId = jsonObj.optString("parentid", null);
		this.date = jsonObj.optLong("date", 0L);
		JSONArray jsonArray = jsonObj.optJSONArray("mediatypes");
		if (jsonArray != null) {
			mediaTypes = new String[jsonArray.length()];
			for (int i=0; i < jsonArray.length(); i++) {
				mediaTypes[i] = jsonArray.getString(i);
			}
		}
	}
}
