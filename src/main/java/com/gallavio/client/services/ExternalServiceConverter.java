/*
 * Maps external service settings between three shapes: the server's JSON object, the
 * ExternalService model and a storage row. parseService reads JSON keys, while fromRow and
 * writeService form a matched pair over the same column names, so renaming a column in one means
 * renaming it in the other and in the store's column list. Booleans travel through storage as 1 or
 * 0 longs, and each string list is flattened into one column by joinList and rebuilt by splitList
 * using the U+001F separator.
 */
package com.gallavio.client.services;

import com.gallavio.client.storage.StorageRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.util.StringUtils;

import java.util.Vector;

import services.ExternalService;

/**
 * Helper class to convert between JSON/storage representations and {@link ExternalService} models.
 */
public class ExternalServiceConverter {

	/**
	 * Converts a {@link JSONObject} from the server to an {@link ExternalService}.
	 */
	public static ExternalService parseService(JSONObject serviceJson) throws JSONException {
		ExternalService service = new ExternalService();

		// optString returns a default instead of throwing for a missing key, so none of these
		// string reads can fail the parse.
		service.setName(serviceJson.optString("servicename"));
		service.setDisplayName(serviceJson.optString("displayname"));
		service.setAccountName(serviceJson.optString("accountname"));
		service.setAuthUrl(serviceJson.optString("authurl"));
		service.setAuthType(serviceJson.optString("authtype"));
		service.setLastUsedItemPrivacy(serviceJson.optString("lastuseditemprivacy"));
		service.setApiKey(serviceJson.optString("apikey"));

		// Each boolean flag is set only when its key is present, otherwise the model keeps its own
		// value; getBoolean throws JSONException when the value cannot be read as a boolean, which
		// aborts the whole parse.
		if (serviceJson.has("hasalbums")) {
			service.setHasAlbums(serviceJson.getBoolean("hasalbums"));
		}

		// hasprivacy is applied only when an itemprivacy array is also sent; a payload with
		// hasprivacy but no itemprivacy leaves the flag untouched.
		if (serviceJson.has("hasprivacy") && serviceJson.has("itemprivacy")) {
			service.setHasPrivacy(serviceJson.getBoolean("hasprivacy"));
		}

		if (serviceJson.has("supportrecipients")) {
			service.setSupportsRecipients(serviceJson.getBoolean("supportrecipients"));
		}

		if (serviceJson.has("authorized")) {
			service.setAuthorized(serviceJson.getBoolean("authorized"));
		}

		// getJSONArray throws if the key holds a non-array value, while entries are read with
		// optString, so a numeric entry becomes its text form rather than failing.
		if (serviceJson.has("itemattributes")) {
			JSONArray prop = serviceJson.getJSONArray("itemattributes");
			for (int i = 0; i < prop.length(); i++) {
				service.addItemAttribute(prop.optString(i));
			}
		}

		if (serviceJson.has("sources")) {
			JSONArray prop = serviceJson.getJSONArray("sources");
			for (int i = 0; i < prop.length(); i++) {
				service.addItemSource(prop.optString(i));
			}
		}

		if (serviceJson.has("enabledimportsources")) {
			JSONArray prop = serviceJson.getJSONArray("enabledimportsources");
			for (int i = 0; i < prop.length(); i++) {
				service.addEnabledImportSource(prop.optString(i));
			}
		}

		if (serviceJson.has("itemprivacy")) {
			JSONArray prop = serviceJson.getJSONArray("itemprivacy");
			for (int i = 0; i < prop.length(); i++) {
				service.addItemPrivacy(prop.optString(i));
			}
		}

		if (serviceJson.has("exportmultiple")) {
			service.setExportMultiple(serviceJson.getBoolean("exportmultiple"));
		}

		if (serviceJson.has("connectionerror")) {
			service.setConnectionError(serviceJson.getBoolean("connectionerror"));
		}
		// Unlike the other flags, available gets an explicit default: a payload without the key
		// yields an available service, the same result a stored value of 1 gives.
		if (serviceJson.has("available")) {
			service.setAvailable(serviceJson.getBoolean("available"));
		} else {
			service.setAvailable(true);
		}

		service.setImportStatus(serviceJson.optString("importstatus"));
		// A missing or non-numeric importdate becomes 0.
		service.setImportDate(serviceJson.optLong("importdate", 0L));

		if (serviceJson.has("albumattributes")) {
			JSONArray prop = serviceJson.getJSONArray("albumattributes");
			for (int i = 0; i < prop.length(); i++) {
				service.addAlbumAttribute(prop.optString(i));
			}
		}

		if (serviceJson.has("albumprivacy")) {
			JSONArray prop = serviceJson.getJSONArray("albumprivacy");
			for (int i = 0; i < prop.length(); i++) {
				service.addAlbumPrivacy(prop.optString(i));
			}
		}

		return service;
	}

	/**
	 * Builds an {@link ExternalService} from a persisted storage row.
	 */
	public static ExternalService fromRow(StorageRecord row) {
		// Every column is read by name through the null-tolerant helpers below, so a NULL cell
		// yields null, false or 0 rather than an error.
		ExternalService service = new ExternalService();

		service.setName(readString(row, "name"));
		service.setDisplayName(readString(row, "display_name"));
		service.setAccountName(readString(row, "account_name"));
		service.setAuthUrl(readString(row, "authUrl"));
		service.setAuthType(readString(row, "authType"));
		service.setApiKey(readString(row, "api_key"));
		service.setLastUsedItemPrivacy(readString(row, "last_used_item_privacy_type"));

		service.setHasAlbums(readBoolean(row, "has_albums"));
		service.setHasPrivacy(readBoolean(row, "has_privacy"));
		service.setSupportsRecipients(readBoolean(row, "supports_recipients"));
		service.setExportMultiple(readBoolean(row, "supports_export_multiple"));
		service.setAuthorized(readBoolean(row, "authorized"));
		service.setConnectionError(readBoolean(row, "connection_error"));
		service.setAvailable(readBoolean(row, "available"));

		service.setImportStatus(readString(row, "import_status"));
		service.setImportDate(readLong(row, "last_import_date"));

		// An empty or NULL list column comes back as a null vector, not an empty one, because
		// splitList returns null for both; a service stored with empty lists therefore reads back
		// with null lists.
		service.setItemAttributes(splitList(readString(row, "item_attributes")));
		service.setItemSources(splitList(readString(row, "item_sources")));
		service.setImportSources(splitList(readString(row, "import_sources")));
		service.setItemPrivacyTypes(splitList(readString(row, "item_privacy_types")));
		service.setAlbumPrivacy(splitList(readString(row, "album_privacy")));
		service.setAlbumAttributes(splitList(readString(row, "album_attributes")));

		return service;
	}

	private static String joinList(Vector<String> values) {
		if (values == null || values.isEmpty()) {
			return "";
		}

		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				joined.append('\u001F');
			}
			joined.append(values.get(i));
		}
		return joined.toString();
	}

	/**
	 * Writes an {@link ExternalService} into a persisted storage row.
	 */
	public static void writeService(StorageRecord row, ExternalService service) {
		// Each value goes to the index looked up from its column name, so the row must come from a
		// table declaring these columns.
		row.putString(row.getColumnIndex("name"), service.getName());
		row.putString(row.getColumnIndex("display_name"), service.getDisplayName());
		row.putString(row.getColumnIndex("account_name"), service.getAccountName());
		row.putString(row.getColumnIndex("authUrl"), service.getAuthUrl());
		row.putString(row.getColumnIndex("authType"), service.getAuthType());
		row.putString(row.getColumnIndex("api_key"), service.getApiKey());
		row.putString(row.getColumnIndex("last_used_item_privacy_type"),
				service.getLastUsedItemPrivacy());
		// Flags are stored as 1 or 0; readBoolean treats only exactly 1 as true.
		row.putLong(row.getColumnIndex("has_albums"), service.hasAlbums() ? 1 : 0);
		row.putLong(row.getColumnIndex("has_privacy"), service.hasPrivacy() ? 1 : 0);
		row.putLong(row.getColumnIndex("supports_recipients"), service.supportsRecipients() ? 1 : 0);
		row.putLong(row.getColumnIndex("supports_export_multiple"), service.supportsExportMultiple() ? 1 : 0);
		row.putLong(row.getColumnIndex("authorized"), service.isAuthorized() ? 1 : 0);
		row.putLong(row.getColumnIndex("connection_error"), service.hasConnectionError() ? 1 : 0);
		row.putLong(row.getColumnIndex("available"), service.isAvailable() ? 1 : 0);

		row.putString(row.getColumnIndex("import_status"), service.getImportStatus());
		row.putLong(row.getColumnIndex("last_import_date"), service.getImportDate());
		// Each list is flattened into one string column so fromRow can rebuild it with splitList.
		String value = joinList(service.getItemAttributes());
		row.putString(row.getColumnIndex("item_attributes"), value);
		value = joinList(service.getItemSources());
		row.putString(row.getColumnIndex("item_sources"), value);
		value = joinList(service.getImportSources());
		row.putString(row.getColumnIndex("import_sources"), value);
		value = joinList(service.getItemPrivacyTypes());
		row.putString(row.getColumnIndex("item_privacy_types"), value);
		value = joinList(service.getAlbumPrivacy());
		row.putString(row.getColumnIndex("album_privacy"), value);
		value = joinList(service.getAlbumAttributes());
		row.putString(row.getColumnIndex("album_attributes"), value);
	}

	private static String readString(StorageRecord row, String field) {
		int index = row.getColumnIndex(field);
		// A NULL cell maps to null instead of going through getString.
		return row.isNull(index) ? null : row.getString(index);
	}

	private static boolean readBoolean(StorageRecord row, String field) {
		int index = row.getColumnIndex(field);
		// NULL and any value other than 1 read as false; a stored 2, for example, is false.
		return !row.isNull(index) && row.getLong(index) == 1;
	}

	private static long readLong(StorageRecord row, String field) {
		int index = row.getColumnIndex(field);
		// NULL reads as 0, the same value parseService uses for a missing importdate.
		return row.isNull(index) ? 0 : row.getLong(index);
	}

	/**
	 * Splits on the same U+001F separator joinList writes, so a single entry round-trips as a
	 * one-element vector; returns null for null or empty input.
	 */
	private static Vector<String> splitList(String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return null;
		}
		String[] parts = StringUtils.split(encoded, String.valueOf('\u001F'));
		Vector<String> list = new Vector<String>();
		for (int i = 0; i < parts.length; i++) {
			list.addElement(parts[i]);
		}
		return list;
	}
}
