package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.Hashtable;
import java.util.Vector;

import account.Quota;

/**
 * Class designed to handle the storage quota of the account.
 * It perform a SAPI call to the server to get the actual information about
 * account quota.
 */
public class AccountQuotaHandler {

	private final SapiHandler sapiHandler;
	private final Configuration configuration;

	public AccountQuotaHandler(Configuration configuration) {
		// Protected factory called during construction; an override sees subclass fields
		// uninitialized.
		this.sapiHandler = createSapiHandler(configuration);
		this.configuration = configuration;
	}

	protected SapiHandler createSapiHandler(Configuration configuration) {
		return new SapiHandler(configuration, configuration.createCredentialsHandler());
	}

	/**
	 * Always throws, so once a response is recognized as an error, fetchQuota never reaches the
	 * parsing code.
	 */
	private void handleError(JSONObject errorMessage) throws SapiException {
		Log.error("AccountQuotaHandler", () -> getSapiErrorMessage());
		throw new SapiException.Unknown();
	}

	/**
	 * Private method specifically designed to handle the sapi call and split
	 * the core to another method.
	 * @return {@link Quota} object if the response holds quota data, null if it
	 *         holds none; throws an {@link Exception} on a sapi error.
	 */
	private Quota fetchQuota() throws Exception {
		Vector<String> params = new Vector<String>();
		// Asks the server to report soft-deleted space too; both parsers read the softdeleted key.
		params.add("softdeleted=true");
		JSONObject responseJson = callSapi("media", "get-storage-space", params, null, null, "GET");

		//Ensure we don't get any kind of error.
		if (SapiUtil.isError(responseJson)) {
			handleError(responseJson);
		}
		// A response with no data is logged and yields null rather than throwing.
		if (responseJson != null) {
			JSONObject dataJson = responseJson.getJSONObject("data");
			if (dataJson != null) {
				// The nolimit entry selects the parser. parseQuota reads quota and free, while
				// parseNoLimitQuota reads used and, only when not unlimited, quota.
				if (!dataJson.has("nolimit")) {
					return parseQuota(dataJson);
				} else {
					return parseNoLimitQuota(dataJson);
				}
			} else {
				Log.error("AccountQuotaHandler", () -> getMissingQuotaMessage());
			}
		}
		return null;
	}

	/**
	 * Private method to call a sapi using {@link SapiHandler}.
	 */
	private JSONObject callSapi(String objectName, String operation, Vector<String> requestParameters, Hashtable<String, String> templateParameters, JSONObject postData, String method) throws Exception {
		return sapiHandler.query(objectName, operation, requestParameters, templateParameters, postData, method);
	}

	/**
	 * Private method designed to parse the actual quota.
	 * @return a {@link Quota} object.
	 */
	private Quota parseQuota(JSONObject quotaJson) throws JSONException {
		long quota = quotaJson.getLong("quota");
		long freeSpace = quotaJson.getLong("free");
		long deletedSpace = quotaJson.getLong("softdeleted");
		return new account.Quota(quota, freeSpace, deletedSpace);
	}

	/**
	 * Private method designed to parse the actual quota.
	 * @return a {@link Quota} object.
	 */
	private Quota parseNoLimitQuota(JSONObject quotaJson) throws JSONException {
		boolean isUnlimited = quotaJson.getBoolean("nolimit");
		long usedSpace = quotaJson.getLong("used");
		long deletedSpace = quotaJson.getLong("softdeleted");
		long quota;

		if (!isUnlimited) {
			quota = quotaJson.getLong("quota");
		} else {
			// -1 marks an unlimited quota. Observers should test isUnlimited() rather than compute
			// with this value.
			quota = -1;
		}
		return new account.Quota(quota, usedSpace, deletedSpace, isUnlimited);
	}

	/**
	 * Built from the last persisted values. After clearQuota() these are all -1 with unlimited
	 * false.
	 */
	public Quota getLocalQuota() {
		return new Quota(
			configuration.getOldSpaceQuota(),
			configuration.getOldSpaceUsed(),
			configuration.getOldSpaceSoftDelete(),
			configuration.isOldSpaceUnlimited()
		);
	}

	/**
	 * Method used to fetch the quota from the server and persist it.
	 * @return {@link Quota} object.
	 */
	public Quota refreshQuota() throws Exception {
		// The quota is persisted and published before being returned, so subscribers see the new
		// value first.
		Quota quota = fetchQuota();
		saveQuota(quota);
		return quota;
	}

	/** Method used for cleaning up the {@link Quota} object from persisted data
	 */
	public void clearQuota() {
		// -1 is the reset marker for every persisted size.
		configuration.setOldSpaceQuota(-1);
		configuration.setOldSpaceSoftDelete(-1);
		configuration.setOldSpaceUsed(-1);
		configuration.setOldSpaceUnlimited(false);
		configuration.notifyConfigurationChanged();
	}

	public void saveQuota(Quota quota) {
		configuration.setOldSpaceQuota(quota.getQuota());
		configuration.setOldSpaceSoftDelete(quota.getSoftDeleted());
		configuration.setOldSpaceUsed(quota.getUsed());
		configuration.setOldSpaceUnlimited(quota.isUnlimited());
		configuration.notifyConfigurationChanged();

		// Publishing happens after persistence, so observers reading configuration see matching
		// values.
		AccountQuotaSubject.getInstance().publish(quota);
	}

	private static String getSapiErrorMessage() {
		return "Error in sapi call";
	}

	private static String getMissingQuotaMessage() {
		return "Cannot find account quota in server response";
	}
}
