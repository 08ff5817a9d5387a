/*
 * Decides which sync plugins and account sections need refreshing, then runs those refreshes and
 * publishes progress on the event buses. refresh() first rejects a null plugin list, an
 * overlapping run and a logged-out user. It then asks collectSourcesToRefresh() for changed keys,
 * which may query the server through checkRemoteChanges(), and passes a non-empty key list to
 * refreshSources(). refreshSources() updates account data, runs the folder sync once, syncs each
 * matching plugin and reloads labels. Keys are plugin pending origins plus six fixed section
 * names. The running relay and the cancelled flag are shared between refresh() and cancel(), and
 * onPostSync() runs after every request that gets past the first three checks.
 */
package com.gallavio.client.controller;

import app.analytics.AnalyticsHolder;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;
import app.sync.refresh.SourceRegistry;

import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.FolderSyncTask;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.SyncTask;
import com.gallavio.client.source.Labels;
import com.gallavio.dal.PlansRepository;
import com.gallavio.domain.profile.ProfileHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.util.LogUtils;
import com.jakewharton.rxrelay2.BehaviorRelay;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import sapi.SapiFactory;

import analytics.monitor.AnalyticsMonitor;

import eventbus.EventBus;
import eventbus.GlobalEventBus;

public class RefreshTrigger {


    /**
     * Registry taken from the controller's connector; it is used to enumerate every plugin and to
     * find the plugins that own a given key.
     */
    private SourceRegistry sources;
    /**
     * Built on the registry's file source, so sources must already be assigned. It runs at most
     * once per refreshSources() call, before the first plugin sync, and cancel() stops it.
     */
    private final FolderSyncTask syncStatus;
    private final Controller controller;
    private final Configuration configuration;

    /**
     * Set by cancel() and reset to false both before and after refreshSources(). It is only read
     * between plugin syncs.
     */
    private boolean cancelled = false;
    /**
     * Starts as FALSE, so isRunning() has a value before any refresh. It is true only while
     * refreshSources() runs, not during the remote change check.
     */
    private BehaviorRelay<Boolean> runningSubject = BehaviorRelay.createDefault(Boolean.FALSE);

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isRunning() {
        return runningSubject.getValue();
    }

    /**
     * Every refresh also syncs the labels ("label" is always requested; they are synced when the
     * server reports changes to them), so the labels are being loaded while a refresh is running
     * (the label screens show their loading placeholder then).
     */
    public boolean isLabelsSupported() {
        return isRunning();
    }


    public RefreshTrigger(Controller controller) {

        this.controller = controller;
        sources = controller.getConnector();
        configuration = controller.getConfiguration();
        syncStatus = new FolderSyncTask(sources.getFileSource(), controller);
    }

    private void checkGcmToken() {
        // A null or empty push token starts push registration; when a token is present the method
        // only logs.
        if (StringUtils.isNullOrEmpty(Controller.getInstance().getConfiguration().getGcmToken())) {
            LogUtils.info("RefreshTrigger", RefreshTrigger::gcmTokenMissingMessage);
            GcmController.registerForPush();
        } else {
            LogUtils.info("RefreshTrigger", RefreshTrigger::gcmTokenPresentMessage);
        }
    }


    private void startPostSyncThread() {
        // Both the grace-period feature and the service locator are required; if either is
        // missing, no thread is created.
        if (controller.getFeatureManager().isGracePeriodEnabled() && ServiceLocator.getInstance().isAvailable()) {
            GracePeriodHandler gracePeriodHandler = new GracePeriodHandler(controller);
            // The grace-period check runs on its own thread, so onPostSync() and refresh() return
            // without waiting for it.
            new Thread(() -> runPostSync(gracePeriodHandler)).start();
        }
    }


    private static void runPostSync(GracePeriodHandler gracePeriodHandler) {
        if (gracePeriodHandler.shouldShowNotification()) {
            gracePeriodHandler.showAccount();
        }
    }


    /**
     * Raised only when the change query fails with HTTP 500. collectSourcesToRefresh() catches it
     * and returns without any changed keys.
     */
    private static class NotRecoverableError extends Exception {
    }

    /**
     * Fills the caller's map in place, where true means the key needs a deep sync. It returns the
     * server's responsetime, or -1 when no response time was received. Keys already in the map
     * that this method never touches keep the value the caller gave them.
     */
    private long checkRemoteChanges(List<RefreshablePlugin> refreshablePlugins, LinkedHashMap<String, Boolean> map) throws NotRecoverableError {
        SapiHandler handler = createSapiHandler();
        LogUtils.info("RefreshTrigger", RefreshTrigger::localChangesCheckMessage);
        // Collect all origins, and then call the API with appropriate parameters,
        // like from and origins.
        Vector<String> origins = new Vector<String> ();
        long getChangesSince = -1;
        long remoteChangeCheckTimestamp = -1;

        try {
            StringBuilder sb = new StringBuilder();
            // Holds the lowest last-sync end time among sources with no local changes. It stays at
            // Long.MAX_VALUE when no such source exists.
            long minInterval = Long.MAX_VALUE;

            for (int i = 0; i < refreshablePlugins.size(); ++i) {
                RefreshablePlugin db = refreshablePlugins.get(i);
                if (db.isEnabled()) {
                    SyncSource source = db.getSyncSource();
                    // Only sources whose config status equals 128 take part in the quick check.
                    // For any other status, the else branch marks every origin of the source as
                    // true.
                    if(db.getConfig().getStatus() == 128) {
                        // NO need to refresh item if no local or remote change
                        boolean localHasChanges = false;
                        if (source instanceof TrackableSyncSource) {
                            // Only trackable sources report local changes; other sources keep
                            // localHasChanges false and go on to the remote check.
                            localHasChanges = ((TrackableSyncSource)source).getTracker().hasPendingChanges();
                            if (LogUtils.isLoggable(1)) {
                                LogUtils.trace("RefreshTrigger", "Source " + db.getName() + " local changes=" + localHasChanges);
                            }
                            for(String key : db.getPendingOrigins())
                                map.put(key, localHasChanges);
                        }
                        if(!localHasChanges) {
                            // Example: unchanged sources that ended their last sync at 1000 and
                            // 800 give minInterval 800. The query then asks for changes since the
                            // oldest of them.
                            long interval = db.getConfig().getLastSyncEndTime();
                            if (interval < minInterval) {
                                minInterval = interval;
                            }
                            if(db.getSyncSource() instanceof SapiFactory) {
                                Vector<String> originsLocal = ((SapiFactory)db.getSyncSource()).getOrigins();
                                if (originsLocal != null && !originsLocal.isEmpty()) {
                                    for (String origin : originsLocal) {
                                        // An origin shared by several plugins is sent only once.
                                        if (!origins.contains(origin)) {
                                            origins.add(origin);
                                        }
                                    }
                                }
                            }

                            // Builds the comma-separated type list from the origins of unchanged
                            // sources. For example, keys picture and video give "picture,video".
                            for(String key : db.getPendingOrigins())
                                if(sb.indexOf(key) < 0) {
                                    if (sb.length() > 0) {
                                        sb.append(",");
                                    }
                                    sb.append(key);
                                }
                        }
                    } else {
                        // Source has to be checked, avoid quick sync
                        for(String key : db.getPendingOrigins())
                            map.put(key, true);
                    }
                }
            }
                // Check the label too
                map.put("label", Controller.getInstance().getLabels().hasPendingChanges());

                // Always check the profile, subscription, family and label changes
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // Example: "picture,video" becomes
                // "picture,video,profile,subscription,family,familystatus,label".
                sb.append("profile");
                sb.append(",");
                sb.append("subscription");
                sb.append(",");
                // A comma always follows each plugin key here, so if a plugin already contributed
                // family the list contains "family," and the key is not added a second time.
                if (!sb.toString().contains("family,")) {
                    sb.append("family");
                    sb.append(",");
                }
                sb.append("familystatus,");
                sb.append("label");

                // When no quick-check source exists, or the lowest end time is negative, from
                // becomes 0.
                if (minInterval != Long.MAX_VALUE && minInterval >= 0) {
                    // set from to the minimum of the remote changes
                    getChangesSince = minInterval;
                } else {
                    // set from to zero
                    getChangesSince = 0;
                }
                LogUtils.debug("RefreshTrigger", () -> remoteChangesMessage(sb));

                // With from at 0 no request is sent. Every key in the map is set to true, and the
                // returned timestamp stays -1.
                if (getChangesSince == 0) {
                    // Got to deep sync every source
                    for(String key : map.keySet()) {
                        map.put(key, true);
                    }
                } else {
                    Vector<String> params = new Vector<String>();
                    // Example parameters: from=800 and type=picture,video,profile,... The origin
                    // parameter is added only when at least one SapiFactory source supplied
                    // origins.
                    params.addElement("from=" + getChangesSince);
                    params.addElement("type=" + sb.toString());
                    if (!origins.isEmpty()) {
                        params.addElement("origin=" + StringUtils.join(origins));
                    }

                    JSONObject result = null;

                    // Any exception thrown here, including a JSON exception while reading the
                    // result, goes to the catch block below.
                    result = handler.query("profile/changes", "get", params, null, null, "GET");

                    if (result != null) {

                        if (result.has("responsetime")) {
                            // This response time becomes the return value. The caller stores it as
                            // the last sync end time of unchanged sources, so it becomes the next
                            // query's from value.
                            remoteChangeCheckTimestamp = result.getLong("responsetime");
                        }
                        getAnalytics().logEvent(Event.USER_ACTIVITY);

                        if (result.has("data")) {
                            JSONObject data = result.getJSONObject("data");
                            Iterator<RefreshablePlugin> refreshablePlugins_iter = refreshablePlugins.iterator();
                            while (refreshablePlugins_iter.hasNext()) {
                                RefreshablePlugin refreshPlugin = refreshablePlugins_iter.next();
                                for (String key : refreshPlugin.getPendingOrigins()) {
                                    // Any data entry for a plugin origin also sets quota to true,
                                    // so refreshSources() refreshes the account quota as well.
                                    if (data.has(key)) {
                                        if (data.getJSONObject(key) != null) {
                                            map.put(key, true);
                                        }
                                        map.put("quota", true);
                                    }
                                }
                            }
                            if (data.has("label")) {
                                map.put("label", true);
                            }
                            // Only four change types are recognised; any other type in the array
                            // is ignored.
                            if (data.has("changes")) {
                                JSONArray changeMetadata = data.getJSONArray("changes");
                                for (int i = 0; i < changeMetadata.length(); i++) {
                                    JSONObject name = changeMetadata.getJSONObject(i);
                                    if (name.getString("type").equals("profilephoto")) {
                                        map.put("profilephoto", true);
                                    } else if (name.getString("type").equals("profile")) {
                                        map.put("profile", true);
                                    } else if (name.getString("type").equals("subscription")) {
                                        map.put("subscription", true);
                                    } else if (name.getString("type").equals("familystatus")) {
                                        map.put("familystatus", true);
                                    }
                                }
                            }
                        }
                    }

                }
        } catch(Exception e) {
            LogUtils.errorWithException("RefreshTrigger", RefreshTrigger::incrementalChangesFailedMessage, e);
            // On HTTP 500 the map is left half-filled, but the caller discards it. Any other
            // failure falls back to a deep sync of every key.
            if(e instanceof HttpErrorException && ((HttpErrorException)e).getCode() == 500) {
                throw new NotRecoverableError();
            } else {
                // For some reason we were not able to retrive the list of incremental changes
                // we will set all keys to true to perform a deep sync on all of them
                for(String key : map.keySet()) {
                    map.put(key, true);
                }
            }
        }

        return remoteChangeCheckTimestamp;
    }

    /**
     * Rounds to a whole percent. For example, 512 of 2048 gives 25 and 1 of 3 gives 33. A total of
     * zero or less returns -1.
     */
    private long calculatePercentage(long obtained, long total) {
        long temp;

        if (total <= 0) {
            return -1;
        }

        temp = Math.round(((double)obtained / total) * 100);
        return temp;
    }

    /**
     * Runs the refresh for the given keys and returns the combined result. Order matters:
     * account-level keys first, then the family check, then the folder sync and plugin syncs, then
     * labels, then the end notification.
     */
    private boolean refreshSources(Vector<String> sourcesToRefresh) {
        GlobalEventBus.publish(new RefreshMessage(3));
        notifyRefreshStarted();

        LogUtils.debug("RefreshTrigger", () -> refreshStartedMessage(sourcesToRefresh));

        boolean refreshAccountInfo = false;
        boolean forceDeepSyncFamilyPictures = false;
        boolean allOk = false;

        for (String sc:sourcesToRefresh) {
            // A key owned by any registry plugin is skipped here; the plugin loop below handles
            // it.
            if (hasSourcesFor(sc)) {
                continue;
            }
            if (sc.equals("profilephoto")) {
                AccountInformationHandler accountInformationHandler = new AccountInformationHandler(controller.getConfiguration());
                try {
                    accountInformationHandler.loadCachedPicture();
                    EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
                    refreshAccountInfo = true;
                } catch (Exception ex) {
                    LogUtils.error("RefreshTrigger", () -> accountPictureFailedMessage(ex));
                }

            } else if (sc.equals("profile")) {
                try {
                    new ProfileHelper(controller).fetchProfile();
                    EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
                    refreshAccountInfo = true;
                } catch (Exception ex) {
                    LogUtils.error("RefreshTrigger", () -> "Failed to fetch profile " + ex.getMessage());
                }
            } else if (sc.equals("quota")) {
                refreshAccountInfo();
                refreshAccountInfo = true;
            } else if (sc.equals("subscription")) {
                PlansRepository planRepository = new PlansRepository();
                // The plans refresh is subscribed without waiting for it, and errors go to the
                // shared error consumer. This branch does not set refreshAccountInfo.
                planRepository.refreshPlans().subscribe(
                        RxUtils.EMPTY_ACTION, RxUtils.ERROR_CONSUMER);
                refreshAccountInfo();
            } else if (sc.equals("familystatus")) {
                boolean wereIn = FamilyHelper.getInstance().hasFamily();
                FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(controller);
                familyHubActionHandler.refreshFamilyHubState();
                boolean areIn = FamilyHelper.getInstance().hasFamily();
                // Only a change from no family to a family forces the family key into the sync;
                // leaving a family does not.
                forceDeepSyncFamilyPictures = wereIn == false && areIn == true;
                refreshAccountInfo = true;
            }
        }

        // Publishes 10 when any account branch set refreshAccountInfo, and 11 otherwise.
        GlobalEventBus.publish(new RefreshMessage(refreshAccountInfo ? 10 : 11));
        if(forceDeepSyncFamilyPictures) {
            // Adds to the caller's vector, so a plugin owning the family origin matches in the
            // loop below.
            sourcesToRefresh.add("family");
        }

        boolean sourceSyncStarted = false;
        // Walks every plugin in the registry, not only the list that was passed to refresh().
        Enumeration<RefreshablePlugin> it = sources.getAllSources();
        while (it.hasMoreElements()) {
            RefreshablePlugin db = it.nextElement();
            if (containsAnyChangedKey(db, sourcesToRefresh)) {
                if (db.isEnabled()) {
                    if(!sourceSyncStarted) {
                        // Source refresh on started for the first time
                        GlobalEventBus.publish(new RefreshMessage(6));
                        // A return value of -1 means the folder sync failed; its result code then
                        // decides the outcome.
                        if(syncStatus.sync() == -1) {
                            int errorCode = syncStatus.getResultCode();
                            LogUtils.info("RefreshTrigger", () -> foldersSyncFailedMessage(errorCode));
                            // A folder-sync failure with code 1001 sets allOk to true. The
                            // published message carries both the code and the current allOk.
                            allOk |= (errorCode == 1001);
                            RefreshMessage message = new RefreshMessage(8);
                            message.setErrorCode(errorCode);
                            message.setResult(allOk);
                            GlobalEventBus.publish(message);
                        } else {
                            LogUtils.info("RefreshTrigger", () -> foldersSyncSucceededMessage());
                            GlobalEventBus.publish(new RefreshMessage(7));
                        }
                        // Set whatever the folder-sync outcome, so the folder sync is attempted
                        // only once per call.
                        sourceSyncStarted = true;
                    }

                    // Cancellation is checked before each plugin. This return skips the labels
                    // sync and notifyRefreshEnded, while refresh() still clears the running
                    // flag.
                    if (isCancelled()) {
                        LogUtils.debug("RefreshTrigger", () -> refreshCancellingMessage());
                        // return immediately setting allOk to false
                        return false;
                    }

                    // Get result of the deep sync
                    allOk |= refreshSource(db);
                }
            }
        }

        // The labels are synced after all plugin syncs have run.
        if (sourcesToRefresh.contains("label")) {
            Labels labels = Controller.getInstance().getLabels();
            labels.reload();
        }

        // Not reached when the refresh is cancelled.
        notifyRefreshEnded();
        return allOk;
    }

    /**
     * Returns a new map on each call, so callers may change it freely. All six fixed section keys
     * start as false.
     */
    private HashMap<String, Boolean> defaultChangeMap() {
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("profilephoto", false);
        map.put("profile", false);
        map.put("quota", false);
        map.put("subscription", false);
        map.put("familystatus", false);
        map.put("label", false);
        return map;
    }

    private static String deepSyncSourcesMessage(Vector sourcesToSync) {
        return "Number of sources to be deep synced " + sourcesToSync.size();
    }

    /**
     * A linear scan of the registry that keeps registry order. It returns an empty vector when no
     * plugin owns the key.
     */
    private Vector<RefreshablePlugin> getSourcesForKey(String key) {
        Vector<RefreshablePlugin> tempList = new Vector<RefreshablePlugin>();
        Enumeration<RefreshablePlugin> it = sources.getAllSources();
        while (it.hasMoreElements()) {
            RefreshablePlugin db = it.nextElement();
            if(db.getPendingOrigins().contains(key))
                tempList.add(db);
        }
        return tempList;
    }

    /**
     * Returns true if the source blocker blocks the origins of any plugin in the list; an empty
     * list returns false.
     */
    private boolean hasQuotaChangedFor(List<RefreshablePlugin> refreshablePlugins) {
        for (RefreshablePlugin plugin : refreshablePlugins) {
            if (isSourceBlocked(plugin)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSourceBlocked(RefreshablePlugin plugin) {
        return controller.getSourceBlocker().isBlocked(plugin.getPendingOrigins());
    }

    /**
     * Gets the list of sources to be refreshed.
     *
     * @param refreshAll          whether all sources should be added.
     * @param refreshablePlugins  the plugins to check
     * @param performQucikCheck   whether the last remote check time of unchanged sources is stored
     * @return the list of source identifiers
     */
    public Vector<String> collectSourcesToRefresh(boolean refreshAll, List<RefreshablePlugin> refreshablePlugins, boolean performQucikCheck) {
        Vector<String> changedKeys = new Vector<String>();

        // The refresh-all path makes no server call and no timestamp updates. Keys are not
        // de-duplicated, so a plugin origin that matches a section name appears twice.
        if (refreshAll) {
            for (RefreshablePlugin refreshablePlugin : refreshablePlugins) {
                changedKeys.addAll(refreshablePlugin.getPendingOrigins());
            }

            HashMap<String, Boolean> changeMap = defaultChangeMap();
            for (Map.Entry<String, Boolean> entry : changeMap.entrySet()) {
                changedKeys.add(entry.getKey());
            }
            return changedKeys;
        } else {
            // A LinkedHashMap keeps plugin origins in order, followed by the section keys. putAll
            // resets to false any section key that a plugin also listed.
            LinkedHashMap<String, Boolean> changeMap = new LinkedHashMap<String, Boolean>();
            for (RefreshablePlugin refreshablePlugin : refreshablePlugins) {
                for (String key : refreshablePlugin.getPendingOrigins()) {
                    changeMap.put(key, false);
                }
            }

            HashMap<String, Boolean> predefinedChangeMap = defaultChangeMap();
            changeMap.putAll(predefinedChangeMap);

            LogUtils.debug("RefreshTrigger", () -> defaultChangeMapMessage());

            long remoteChangeCheckTimestamp = -1;

            try {
                // If NotRecoverableError is thrown, nothing is added, and the method returns an
                // empty list.
                remoteChangeCheckTimestamp = checkRemoteChanges(refreshablePlugins, changeMap);
                for (Map.Entry<String, Boolean> entry : changeMap.entrySet()) {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();
                    if (value) {
                        changedKeys.add(key);
                    } else {
                        // store the remote check time for the sources without changes
                        if (hasSourcesFor(key) && performQucikCheck) {
                            for (RefreshablePlugin source : getSourcesForKey(key)) {
                                if (source != null) {
                                    source.getConfig().setLastSyncEndTime(remoteChangeCheckTimestamp);
                                    source.getConfig().save();
                                }
                            }
                        }
                    }
                }

            } catch (NotRecoverableError e) {
                // The empty key list this leaves makes refresh() take its no-change path.
                LogUtils.error("RefreshTrigger", () -> notRecoverableMessage());
            }

            LogUtils.debug("RefreshTrigger", () -> deepSyncSourcesMessage(changedKeys));
            return changedKeys;
        }
    }


    private static String notRecoverableMessage() {
        return "Not recoverable error occurred, no need to perform any further request";
    }

    private static String defaultChangeMapMessage() {
        return "Performing quick sync check";
    }

    /**
     * Creates the sapi handler.
     */
    protected SapiHandler createSapiHandler() {
        // Creates a new handler, with a new credentials handler, on each call. Subclasses can
        // override it to supply a different handler.
        return new SapiHandler(configuration, configuration.createCredentialsHandler());
    }


    protected AnalyticsMonitor getAnalytics() {
        return AnalyticsHolder.monitor;
    }

    private static String deepSyncChangesMessage(Vector<String> sections) {
        return "Number of changes to deep sync " + sections.size();
    }


    private static String refreshEndedMessage() {
        return "Refresh ended";
    }

    private static String quotaFetchFailedMessage(Exception ex) {
        return "Account quota fetch failed: " + ex.getMessage();
    }


    private void notifyRefreshStarted() {
        GlobalEventBus.publish(new RefreshMessage(12));
    }

    protected void notifyRefreshEnded() {
        GlobalEventBus.publish(new RefreshMessage(13));
    }

    // Notify source refresh completed
    private void notifySourceResult(RefreshablePlugin plugin, boolean success) {
        GlobalEventBus.publish(new RefreshMessage(plugin, (success ? 1 : 2)));
    }

    // Notify source refresh started
    private void notifySourceStarted(RefreshablePlugin plugin) {
        GlobalEventBus.publish(new RefreshMessage(plugin, 0));
    }

    /**
     * Reports account quota and identity details to analytics after each refresh. An unlimited
     * plan reports -1 for both the total and the percentage.
     */
    private void updateAppInfo() {
        Controller controller = Controller.getInstance();
        AnalyticsMonitor analyticsMonitor = getAnalytics();
        long accountTotalQuota, accountUsedQuota, accountUsedPercentage;

        // Account Quota
        Configuration configuration = controller.getConfiguration();
        if (configuration.isOldSpaceUnlimited()) {
            accountTotalQuota = -1;
        } else {
            accountTotalQuota = configuration.getOldSpaceQuota();
        }
        long accountTotalQuotaMb = toMegabytes(accountTotalQuota);
        analyticsMonitor.setAppInfoText(AppInfoKey.ACCOUNT_TOTAL_QUOTA, String.valueOf(accountTotalQuotaMb));

        accountUsedQuota = configuration.getOldSpaceUsed();
        long accountUsedQuotaMb = toMegabytes(accountUsedQuota);
        analyticsMonitor.setAppInfoText(AppInfoKey.ACCOUNT_USED_QUOTA, String.valueOf(accountUsedQuotaMb));

        // Example: 512 MB used of 2048 MB gives 25. For an unlimited plan the percentage is -1
        // without calling calculatePercentage().
        accountUsedPercentage = accountTotalQuota != -1 ? calculatePercentage(accountUsedQuota, accountTotalQuota) : -1;
        analyticsMonitor.setAppInfoText(AppInfoKey.ACCOUNT_USED_PERCENTAGE, String.valueOf(accountUsedPercentage));

        if (configuration.getAccountInfo() != null) {
            // The subscriber id and the phone number are reported only when the customization
            // allows it and the value is not null.
            if (controller.getCustomization().isReportingSubscriberId()) {
                String subscriberId = configuration.getAccountInfo().getSubscriberId();

                if (subscriberId != null) {
                    analyticsMonitor.setAppInfoText(AppInfoKey.SUBSCRIBERID, subscriberId);
                }
            }

            if (controller.getCustomization().isReportingPhoneNumber()) {
                String phoneNumber = configuration.getAccountInfo().getPhoneNumber();

                if (phoneNumber != null) {
                    analyticsMonitor.setAppInfoText(AppInfoKey.PHONE_NUMBER, phoneNumber);
                }
            }

            if (configuration.getAccountInfo().getCountry() != null && configuration.getAccountInfo().getCountry().getId() != null) {
                analyticsMonitor.setAppInfoText(AppInfoKey.COUNTRID, configuration.getAccountInfo().getCountry().getId());
            }

        }

    }

    /**
     * Integer division truncates; for example, 3145728 bytes gives 3 and 1572864 gives 1. Only -1
     * is passed through unchanged.
     */
    private long toMegabytes(long bytes) {
        if (bytes == -1) {
            return -1;
        }

        return (bytes / (1024L * 1024L));
    }

    /**
     * Returns true when any pending origin of the plugin is in the list. A plugin with no origins
     * never matches.
     */
    private boolean containsAnyChangedKey(RefreshablePlugin db, Vector<String> sourcesToRefresh){
        for(String key : db.getPendingOrigins()) {
            if(sourcesToRefresh.contains(key))
                return true;
        }
        return false;
    }

    private boolean refreshSource(RefreshablePlugin plugin) {
        // A disabled plugin returns false and publishes no start or result message.
        if (!plugin.getConfig().isEnabled()) {
            // Sync is disabled for this plugin
            return false;
        }
        SyncTask syncTask = new SyncTask(controller.getCustomization(), configuration);

        syncTask.setSyncSource(plugin);

        try {
            // Notify that the sync is started and call start
            notifySourceStarted(plugin);
            syncTask.startSync();
        } catch (Throwable t) {
            // Notify that the sync failed and publish to observers
            notifySourceResult(plugin, !syncTask.hasSyncError());
            // A Throwable from the sync is swallowed. The result is computed the same way as on
            // the normal path below.
            return syncTask.hasSyncError() && !syncTask.isCancelled() || isSourceBlocked(plugin);
        }
        // Notify that the sync is over and publish to observers
        notifySourceResult(plugin, !syncTask.hasSyncError());
        // Returns true when the task reported an error that is not a cancellation, or when the
        // source blocker blocks the plugin's origins.
        return syncTask.hasSyncError() && !syncTask.isCancelled() || isSourceBlocked(plugin);
    }

    private void refreshAccountInfo() {
        AccountQuotaHandler accountQuotaHandler = new AccountQuotaHandler(controller.getConfiguration());
        try {
            // Compares the cached quota with a freshly fetched one and posts a profile update only
            // when they differ. Failures are only logged at debug level.
            if (!accountQuotaHandler.getLocalQuota().equals(accountQuotaHandler.refreshQuota())) {
                EventBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
            }
        } catch (Exception ex) {
            LogUtils.debug("RefreshTrigger", () -> quotaFetchFailedMessage(ex));
        }
    }

    private boolean hasSourcesFor(String key) {
        return !getSourcesForKey(key).isEmpty();
    }

    /**
     * Called when a refresh finishes.
     */
    public void onPostSync() {
        LogUtils.debug("RefreshTrigger", () -> onPostSyncRequestMessage());
        // check if the GCM token is present, otherwise we need to manually retrieve it
        checkGcmToken();

        // report account info
        updateAppInfo();
        // Runs in this order: push token check, analytics app info, then the grace-period thread.
        startPostSyncThread();
    }

    /**
     * Returns false straight away for a null plugin list, a refresh already running, or a
     * logged-out user. In those cases no events are sent and onPostSync() does not run.
     */
    public boolean refresh(boolean refreshAll,
                           List<RefreshablePlugin> refreshablePlugins) {

        LogUtils.info("RefreshTrigger", RefreshTrigger::refreshRequestMessage);

        if (refreshablePlugins == null) {
            LogUtils.error("RefreshTrigger", RefreshTrigger::pluginsNullMessage);
            return false;
        }

        if(isRunning()) {
            // A refresh is already happening. Not going to refresh further.
            LogUtils.info("RefreshTrigger", RefreshTrigger::refreshAlreadyRunningMessage);
            return false;
        }

        if (Controller.getInstance().getConfiguration().isUserLoggedOut()) {
            // Not going to refresh if we haven't logged in, yet.
            LogUtils.info("RefreshTrigger", RefreshTrigger::userNotLoggedInMessage);
            return false;
        }

        boolean allOK = false;

        try {

            // Passing true stores the remote check time on sources found unchanged.
            Vector<String> sourcesToRefresh = collectSourcesToRefresh(refreshAll, refreshablePlugins, true);

            // The collectSourcesToRefresh makes a quick check, and marks the individual sources
            // nextSyncTimestamps appropriately. There is no need to mark the sources based on the key list,
            // since containsAnyChangedKey() check is done.

            if (sourcesToRefresh.isEmpty()) {
                LogUtils.info("RefreshTrigger", RefreshTrigger::noChangesMessage);
                // On this path the running flag is never set and no result message is sent, but
                // the outer finally still runs onPostSync(). The return value is true only if some
                // plugin is blocked.
                return hasQuotaChangedFor(refreshablePlugins);
            }

            // Now we know that changes have happened.
            LogUtils.info("RefreshTrigger", () -> deepSyncChangesMessage(sourcesToRefresh));

            try {
                // mark the refresh as running
                runningSubject.accept(true);
                // Clears any cancel() that arrived while nothing was running, so it cannot stop
                // this refresh.
                cancelled = false;

                allOK = refreshSources(sourcesToRefresh);

            } finally {
                // always clear sync running semaphore
                runningSubject.accept(false);
                cancelled = false;
                // The result is posted even if refreshSources() threw; allOK is then still false.
                sendRefreshResult(allOK);
            }
        } finally {
            // Runs on every path past the first three checks, including the no-change return and
            // exceptions.
            onPostSync();
        }
        return allOK;
    }

    protected void sendRefreshResult(boolean allOk) {
        LogUtils.debug("RefreshTrigger", () -> refreshEndedMessage());
        // publish event to observers
        RefreshMessage message = new RefreshMessage(4);
        message.setResult(allOk);
        EventBus.getInstance().post(message);
    }

    /**
     * Cancel refresh
     */
    public void cancel() {
        // Stops the folder sync and raises the flag that refreshSources() checks before the next
        // plugin. A plugin sync that is already running is not stopped by this method.
        if (syncStatus != null) {
            syncStatus.cancel();
        }
        cancelled = true;
        RefreshMessage message = new RefreshMessage(null, 5);
        //publish event for observers
        EventBus.getInstance().post(message);
    }

    private static String gcmTokenMissingMessage() {
        return "Missing GCM token in configuration, updating it";
    }

    private static String gcmTokenPresentMessage() {
        return "we have GCM token in configuration, no need to get it";
    }

    private static String accountPictureFailedMessage(Exception e) {
        return "Failed to retrieve account picture profile" + e.getLocalizedMessage();
    }

    private static String remoteChangesMessage(StringBuilder sb) {
        return "Checking if there are remote changes sourcesList=" + sb;
    }

    private static String localChangesCheckMessage() {
        return "Checking if there are local changes";
    }

    private static String refreshStartedMessage(Vector<String> sources) {
        return "Refresh started of " + sources.size() + " source(s)";
    }

    private static String foldersSyncFailedMessage(int errorCode) {
        return "Folders sync failed [errorCode=" + errorCode + "]";
    }

    private static String foldersSyncSucceededMessage() {
        return "Folders sync succeeded";
    }

    private static String refreshCancellingMessage() {
        return "Refresh is cancelling, giving up";
    }

    private static String incrementalChangesFailedMessage() {
        return "Cannot get list of incremental changes";
    }

    private static String onPostSyncRequestMessage() {
        return "OnpostSyncRequest";
    }

    private static String refreshRequestMessage() {
        return "Received refresh request";
    }

    private static String pluginsNullMessage() {
        return "refreshablePlugins is null";
    }

    private static String refreshAlreadyRunningMessage() {
        return "Ignoring request to start a refresh as there is one running";
    }

    private static String userNotLoggedInMessage() {
        return "Ignoring request to start a refresh as the user is not logged in";
    }

    private static String noChangesMessage() {
        return "No changes to deep sync";
    }
}
