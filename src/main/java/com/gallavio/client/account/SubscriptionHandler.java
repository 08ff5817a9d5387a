/*
 * Wraps the subscription endpoints of a remote service behind blocking calls. Each public request
 * method sends one request through the shared SapiHandler via sendRequest, checks the JSON reply
 * with SapiUtil.isError, turns errors into SapiException through throwOnError, and maps the
 * reply's "data" object into plans, ItemDetails or SubscriptionInfo. refreshSubscriptionInfo
 * chains getCurrentSubscription and getAvailablePlans and writes the result into the Configuration
 * given to the constructor. savePlanAsync runs savePlan on the RxJava io scheduler. The
 * showInactivePlans flag is fixed at construction and decides whether plans that cannot be
 * activated are listed.
 */
package com.gallavio.client.account;

import account.ItemDetails;
import com.gallavio.client.configuration.Configuration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiUtil;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.JsonUtil;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SubscriptionHandler {

	private final SapiHandler sapiHandler;
	private final Configuration configuration;
	/**
	 * True when the configuration is null; otherwise read once from the controller's
	 * customization, so later changes to that setting do not reach this handler.
	 */
	private final boolean showInactivePlans;

	public SubscriptionHandler(final Configuration configuration) {
		this.configuration = configuration;
		// createSapiHandler is protected so a subclass can supply its own handler; it runs here,
		// before showInactivePlans is assigned.
		sapiHandler = createSapiHandler(configuration);
		if (configuration != null) {
			showInactivePlans = com.gallavio.client.controller.Controller.getInstance().getCustomization().isGalleryEnabled();
		} else {
			showInactivePlans = true;
		}
	}

	/**
	 * Holds the string fields of the subscription object that a save request returns.
	 */
	public static class SubscriptionInfo {

		private String plan;
		private String status;
		private String activated;
		private String nextRenewal;
		private String lastStatusChange;
		private String migrateToPlan;

		/**
		 * Reads data.subscription from the reply; status and plan are required and throw
		 * JSONException when absent, while the other four fields fall back to null.
		 */
		public static SubscriptionInfo fromJson(final JSONObject jOb) throws JSONException {

			final SubscriptionInfo subscriptionInfo = new SubscriptionInfo();

			final JSONObject data = jOb.getJSONObject("data");
			final JSONObject subscriptionJsonObject = data.getJSONObject("subscription");

			subscriptionInfo.setLastStatusChange(JsonUtil.optString(subscriptionJsonObject, "laststatuschange", null));
			subscriptionInfo.setMigrateToPlan(JsonUtil.optString(subscriptionJsonObject, "migratetoplan", null));
			subscriptionInfo.setStatus(subscriptionJsonObject.getString("status"));
			subscriptionInfo.setNextRenewal(JsonUtil.optString(subscriptionJsonObject, "nextrenewal", null));
			subscriptionInfo.setActivated(JsonUtil.optString(subscriptionJsonObject, "activated", null));
			subscriptionInfo.setPlan(subscriptionJsonObject.getString("plan"));

			return subscriptionInfo;
		}

		public String getMigrateToPlan() {
			return migrateToPlan;
		}

		public String getNextRenewal() {
			return nextRenewal;
		}

		public String getPlan() {
			return plan;
		}

		public void setActivated(final String activated) {
			this.activated = activated;
		}

		public void setLastStatusChange(final String lastStatusChange) {
			this.lastStatusChange = lastStatusChange;
		}

		public void setMigrateToPlan(final String migrateToPlan) {
			this.migrateToPlan = migrateToPlan;
		}

		public void setNextRenewal(final String nextRenewal) {
			this.nextRenewal = nextRenewal;
		}

		public void setPlan(final String plan) {
			this.plan = plan;
		}

		public void setStatus(final String status) {
			this.status = status;
		}

		@Override
		public String toString() {
			return "Plan: " + plan + ", " +
			"Migrate to Plane: " + migrateToPlan + ", " +
			"Activated: " + activated + ", " +
			"Next Renewal: " + nextRenewal + ", " +
			"Status: " + status + ", " +
			"Last Status Change: " + lastStatusChange;
		}

	}

	/**
	 * Never returns normally: every path ends in a SapiException. For the codes SUB-1000 to
	 * SUB-1002 the first error parameter may carry a more specific code. For example, code
	 * "SUB-1001" with first parameter "OLU-7" throws with code "OLU-7", while a first parameter
	 * "X-7" keeps "SUB-1001".
	 */
	private void throwOnError(final JSONObject response) throws SapiException {

		final SapiUtil sapiUtil = SapiUtil.fromJson(response);

		final List<String> customCodesKnown = Arrays.asList(new String[] { "SUB-1000", "SUB-1001", "SUB-1002" });

		if (customCodesKnown.contains(sapiUtil.getCode())) {

			Log.debug(String.format("result error %s supports custom error code in parameters, checking if we have it", sapiUtil.getCode()));

			if (sapiUtil.getParameters() != null && !sapiUtil.getParameters().isEmpty()) {

				// parameters used to store the error code / Message pair
				final String customCode = (String) sapiUtil.getParameters().get(0);
				if (customCode != null && customCode.startsWith("OLU-")) {
					sapiUtil.setCode(customCode);
					Log.debug(String.format("found possible custom error code (%s) returning exception with this error code", customCode));
				}
			}
		}

		// An empty code yields SapiException.Unknown, so callers always get an exception type they
		// can match.
		if (!sapiUtil.getCode().isEmpty()) {
			throw new SapiException(sapiUtil.getCode(), sapiUtil.getMessage());
		} else {
			throw new SapiException.Unknown();
		}
	}

	/**
	 * Maps one subscription object to ItemDetails. The keys plan and status are required, and
	 * status is passed as the description. The value of nextrenewal is passed as the start date
	 * and deletedate as the end date. isautorenewal defaults to true and migratetoplan to an empty
	 * string.
	 */
	private ItemDetails parseSubscription(final JSONObject subscriptionJsonObject) throws JSONException {
		final String id = subscriptionJsonObject.getString("plan");
		final String startDate = subscriptionJsonObject.has("nextrenewal") ? subscriptionJsonObject.getString("nextrenewal") : null;
		final String endDate = subscriptionJsonObject.has("deletedate") ? subscriptionJsonObject.getString("deletedate") : null;
		final String description = subscriptionJsonObject.getString("status");
		final boolean isAutorenewal = subscriptionJsonObject.optBoolean("isautorenewal", true);
		final Long remainingTime  = JsonUtil.optLong(subscriptionJsonObject, "remainingtime", null);
		final String migrateTo = JsonUtil.optString(subscriptionJsonObject, "migratetoplan", "");

		JSONObject premiumJsonObject = null;
		if (subscriptionJsonObject.has("premium")) {
			premiumJsonObject = subscriptionJsonObject.getJSONObject("premium");
		}

		ItemDetails item = null;
		// With a premium block, the longer ItemDetails constructor also gets the enabled flag and
		// the from/to quota strings, and all three keys are required; without it the shorter
		// constructor is used.
		if (premiumJsonObject != null) {

			final boolean selected = premiumJsonObject.getBoolean("enabled");
			final String quotaCurrent = premiumJsonObject.getString("from");
			final String quotaTotal = premiumJsonObject.getString("to");

			item = new ItemDetails(id, startDate, endDate, description, selected, quotaCurrent, quotaTotal, remainingTime, migrateTo, isAutorenewal);
		} else {
			item = new ItemDetails(id, startDate, endDate, description, remainingTime, migrateTo, isAutorenewal);
		}

		return item;
	}

	/**
	 * Every request in this class goes through here, so a subclass or test has a single point to
	 * intercept; null parameters, headers and body are passed straight to the handler.
	 */
	private JSONObject sendRequest(final String service, final String postfix, final Vector<String> parameters, final Hashtable headers,
			final JSONObject jsonParams, final String httpMethod) throws Exception {
		return sapiHandler.query(service, postfix, parameters, headers, jsonParams, httpMethod);
	}

	/**
	 * savePlanAsync calls this, and Completable.fromCallable discards the returned
	 * SubscriptionInfo.
	 */
	private SubscriptionInfo savePlanSync(final Plan plan) throws Exception {
		return savePlan(plan);
	}

	/**
	 * Sends a POST with no body; nothing is returned, and an error reply is rethrown through
	 * throwOnError.
	 */
	public void cancelSubscription() throws Exception {
		final JSONObject response = sendRequest("subscription", "cancel", null, null, null, "POST");
		if (SapiUtil.isError(response)) {
			throwOnError(response);
		}
	}

	protected SapiHandler createSapiHandler(final Configuration configuration) {
		return new SapiHandler(configuration, configuration.createCredentialsHandler());
	}

	/**
	 * Returns null when the reply is null and throws on an error reply. With isOrdering, each plan
	 * is inserted before the first listed plan that costs more, giving ascending price with ties
	 * kept in server order. For example, prices 5, 2, 5 become [2, first 5, second 5]: 2 goes in
	 * front of 5, and the second 5 is not cheaper than either entry, so it is appended.
	 */
	public List<Plan> getAvailablePlans(final boolean isOrdering) throws NotSupportedCallException, IOException, Exception {

		final Vector<Plan> plans = new Vector<Plan>();

		final JSONObject responseJsonObject = sendRequest("subscription/plan", "get", null, null, null, "GET");

		if (responseJsonObject == null) {
			Log.error("SubscriptionHandler", () -> noPlansErrorMessage());
			return null;
		}

		if (SapiUtil.isError(responseJsonObject)) {
			throwOnError(responseJsonObject);
		}

		JSONObject jsonObject = null;

		jsonObject = responseJsonObject.getJSONObject("data");

		if (jsonObject != null) {

			final JSONArray plansJsonArray = jsonObject.getJSONArray("plans");

			for (int i = 0; i < plansJsonArray.length(); i++) {

				final JSONObject planJsonObject = plansJsonArray.getJSONObject(i);
				final String name = planJsonObject.getString("name");
				final String displayname = planJsonObject.getString("displayname");
				final String description = planJsonObject.getString("description");
				final String messageCode = planJsonObject.has("messagecode") ? planJsonObject.getString("messagecode") : null;
				final boolean activateable = planJsonObject.getBoolean("activateable");

				// name, displayname, description and activateable are read before this filter, so
				// a plan missing any of them throws even when it would be skipped.
				if (activateable || showInactivePlans) {

					// The price arrives as a string; a non-numeric value throws
					// NumberFormatException and aborts the whole list.
					final double price = Double.parseDouble(planJsonObject.getString("price"));
					final String currency = planJsonObject.has("currency") ? planJsonObject.getString("currency") : null;
					final String quota = planJsonObject.has("quota") ? planJsonObject.getString("quota") : null;
					final String period = planJsonObject.has("period") ? planJsonObject.getString("period") : null;
					final boolean isDefault = planJsonObject.getBoolean("default");
					// An absent nolimit key counts as false rather than throwing.
					final boolean nolimit = planJsonObject.has("nolimit") && planJsonObject.getBoolean("nolimit");
					final String paymentType = planJsonObject.has("paymenttype") ? planJsonObject.getString("paymenttype") : null;
					final boolean isAutorenewal = planJsonObject.optBoolean("isautorenewal", true);

					final SubscriptionPlan plan = new SubscriptionPlan(name, displayname, description, messageCode, price, activateable, currency, quota, period, isDefault, isAutorenewal);
					plan.setNolimit(nolimit);
					plan.setPaymentType(paymentType);

					if (isOrdering) {

						boolean bAdded = false;

						for (int j = 0; j < plans.size(); ++j) {

							// The cast holds because this method adds only SubscriptionPlan
							// instances to the vector.
							final SubscriptionPlan currentPlan = (SubscriptionPlan) plans.get(j);

							if (price < currentPlan.getPrice()) {
								plans.insertElementAt(plan, j);
								bAdded = true;
								break;
							}
						}

						if (!bAdded) {
							plans.addElement(plan);
						}

					} else {
						plans.addElement(plan);
					}
				}
			}
		}

		return plans;
	}

	/**
	 * Sends the name as a "name=<name>" query parameter and reads only the first entry of the
	 * plans array; an empty array throws JSONException. The field parsing repeats
	 * getAvailablePlans but without the activateable filter.
	 */
	public SubscriptionPlan getPlanByName(final String name) throws Exception {

		SubscriptionPlan plan = null;

		final Vector<String> parameters = new Vector<String>();
		parameters.addElement("name=" + name);

		final JSONObject responseJsonObject = sendRequest("subscription/plan", "get", parameters, null, null, "GET");

		if (SapiUtil.isError(responseJsonObject)) {
			throwOnError(responseJsonObject);
		}

		JSONObject jsonObject = null;

		jsonObject = responseJsonObject.getJSONObject("data");

		if (jsonObject != null) {

			final JSONArray plansJsonArray = jsonObject.getJSONArray("plans");

			final JSONObject planJsonObject = plansJsonArray.getJSONObject(0);
			final String ruleName = planJsonObject.getString("name");
			final String displayname = planJsonObject.getString("displayname");
			final String description = planJsonObject.getString("description");
			final String messageCode = planJsonObject.has("messagecode") ? planJsonObject.getString("messagecode") : null;
			final boolean activateable = planJsonObject.getBoolean("activateable");
			final double price = Double.parseDouble(planJsonObject.getString("price"));
			final String currency = planJsonObject.has("currency") ? planJsonObject.getString("currency") : null;
			final String quota = planJsonObject.has("quota") ? planJsonObject.getString("quota") : null;
			final String period = planJsonObject.has("period") ? planJsonObject.getString("period") : null;
			final boolean isDefault = planJsonObject.getBoolean("default");
			final boolean nolimit = planJsonObject.has("nolimit") && planJsonObject.getBoolean("nolimit");
			final String paymentType = planJsonObject.has("paymenttype") ? planJsonObject.getString("paymenttype") : null;
			final boolean isAutorenewal = planJsonObject.optBoolean("isautorenewal", true);

			plan = new SubscriptionPlan(ruleName, displayname, description, messageCode, price, activateable, currency, quota, period, isDefault, isAutorenewal);
			plan.setNolimit(nolimit);
			plan.setPaymentType(paymentType);
		}

		return plan;
	}

	/**
	 * A null reply gives null, an error reply throws, and otherwise data.subscription is parsed by
	 * parseSubscription.
	 */
	public ItemDetails getCurrentSubscription() throws NotSupportedCallException, IOException, Exception {

		final JSONObject responseJsonObject = sendRequest("subscription", "get", null, null, null, "GET");

		if (responseJsonObject == null) {
			return null;
		}

		if (SapiUtil.isError(responseJsonObject)) {
			throwOnError(responseJsonObject);
		}

		JSONObject subscriptionJsonObject = null;

		final JSONObject jsonObject = responseJsonObject.getJSONObject("data");

		if (jsonObject != null) {

			subscriptionJsonObject = jsonObject.getJSONObject("subscription");

			return parseSubscription(subscriptionJsonObject);
		} else {
			Log.error("SubscriptionHandler", () -> noCurrentSubscriptionMessage());
			return null;
		}
	}

	/**
	 * A null reply gives an empty list, not null. Otherwise each entry of data.subscriptions is
	 * parsed in server order, and one malformed entry throws for the whole history.
	 */
	public List<ItemDetails> getSubscriptionHistory() throws Exception {

		final JSONObject responseJsonObject = sendRequest("subscription/history", "get", null, null, null, "GET");

		if (responseJsonObject == null) {
			return new ArrayList<ItemDetails>();
		}

		if (SapiUtil.isError(responseJsonObject)) {
			throwOnError(responseJsonObject);
		}

		final List<ItemDetails> subscriptions = new ArrayList<ItemDetails>();

		final JSONObject jsonObject = responseJsonObject.getJSONObject("data");

		if (jsonObject != null) {

			final JSONArray subscriptionsJsonArray = jsonObject.getJSONArray("subscriptions");

			for (int i = 0; i < subscriptionsJsonArray.length(); i++) {
				final JSONObject subscriptionsJsonObject = subscriptionsJsonArray.getJSONObject(i);
				subscriptions.add(parseSubscription(subscriptionsJsonObject));
			}

			return subscriptions;
		} else {
			Log.error("SubscriptionHandler", () -> noHistoryMessage());
		}

		return null;
	}

	/**
	 * Nothing is sent until the Completable is subscribed; the request then runs on the io
	 * scheduler, and any exception arrives through onError.
	 */
	public io.reactivex.Completable savePlanAsync(final Plan plan) {
		return io.reactivex.Completable.fromCallable(() -> savePlanSync(plan)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
	}

	/**
	 * Sends the body {"data":{"subscription":{"plan":<name>}}} and, on success, parses the reply's
	 * data.subscription with SubscriptionInfo.fromJson.
	 */
	public SubscriptionInfo savePlan(final Plan plan) throws Exception {

		final JSONObject subscriptionJsonObject = new JSONObject();
		subscriptionJsonObject.put("plan", plan.getName());

		final JSONObject parentJsonObject = new JSONObject();
		parentJsonObject.put("subscription", subscriptionJsonObject);

		final JSONObject params = new JSONObject();
		params.put("data", parentJsonObject);

		final JSONObject response = sendRequest("subscription", "save", null, null, params, "POST");
		if (SapiUtil.isError(response)) {
			throwOnError(response);
		}

		return SubscriptionInfo.fromJson(response);
	}

	/**
	 * Protected so subclasses can store the values differently; the three settings are written one
	 * after another into the shared configuration.
	 */
	protected void storeSubscriptionSettings(final boolean premiumEnabled, final String premiumTo, final String subscriptionName) {
		configuration.setSubscriptionPremiumEnabled(premiumEnabled);
		configuration.setSubscriptionPremiumTo(premiumTo);
		configuration.setCurrentSubscriptionName(subscriptionName);
	}

	/**
	 * All exceptions are caught and logged, so the configuration keeps its old values whenever a
	 * request or parse step fails before storeSubscriptionSettings runs.
	 */
	public void refreshSubscriptionInfo() {

		try {

			final ItemDetails itemDetails = getCurrentSubscription();
			final List<Plan> plans = getAvailablePlans(false);
			// displayName is used by the client, if displayName is not found, empty String is stored in configuration
			String planName = "";
			if (plans != null) {
			for (final Plan plan : plans) {
					// When several plans share the subscription's id, the last one with a
					// non-empty display name wins. If getCurrentSubscription returned null, the
					// dereference here or below throws NullPointerException, which the catch logs.
					if (itemDetails.getId().equals(plan.getName())) {
						if (!"".equals(plan.getDisplayname())) {
							planName = plan.getDisplayname();
						}
					}
				}
			}
			// The premium flag and the description of the current subscription are stored
			// alongside the resolved display name, which stays an empty string when no plan
			// matched.
			storeSubscriptionSettings(itemDetails.isSelected(), itemDetails.getDescription(), planName);

		} catch (final Exception e) {
			Log.errorWithCause("SubscriptionHandler", () -> noSubscriptionInfoMessage(), e);
		}
	}

	private static String noPlansErrorMessage() {
		return "Cannot find available subscriptions";
	}

	private static String noCurrentSubscriptionMessage() {
		return "Cannot find current subscription in server response";
	}

	private static String noHistoryMessage() {
		return "Cannot find subscription history in server response";
	}

	private static String noSubscriptionInfoMessage() {
		return "Cannot find current Subscription Info";
	}

}
