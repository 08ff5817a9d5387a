/*
 * Builds the ordered list of entries for the configuration page, and builds it again each time the
 * feature repository emits a new feature list. Each list is searched for the phone backup feature.
 * SMS, call log and app list entries appear only when that feature is active and
 * isWebAccessEnabled returns true. Help and privacy entries depend on customization URLs and, for
 * privacy, a server capability, while contacts, settings and about are always present. The
 * per-entry Single and Maybe sources are concatenated in a fixed order, and screen entries
 * navigate through the ScreenNavigator taken at construction.
 */
package com.gallavio.client.controller;

import android.view.View;

import app.screen.ScreenNavigator;
import callback.PairCallback;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.features.model.Feature;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;

import io.reactivex.Single;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import messages.MessageLookup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ConfigurationPageBuilder {

    /**
     * Consulted only by isPrivacyPageEnabled, for the WEB_PRIVACY_PAGE capability.
     */
    private final FeatureEnabledChecker capabilities;
    private final FeatureRepository userFeatures;
    /**
     * Receives the localized title and the URL when the privacy entry is clicked, instead of going
     * through screenNavigator.
     */
    private final PairCallback navigator;
    /**
     * Taken once from the controller's sync manager and used by navigateTo; openHelpPage looks up
     * its own navigator on each call.
     */
    private ScreenNavigator screenNavigator;

    public ConfigurationPageBuilder(PairCallback navigator, FeatureEnabledChecker capabilities, FeatureRepository userFeatures) {
        this.navigator = navigator;
        this.screenNavigator = Controller.getInstance().getSyncManager();
        this.capabilities = capabilities;
        this.userFeatures = userFeatures;
    }

    private Maybe<Boolean> observePrivacyEnabled() {
        // A false result makes the Maybe complete empty, so privacy entries are left out of the
        // list.
        return Maybe.fromCallable(this::isPrivacyPageEnabled).filter(RxUtils.IS_TRUE);
    }

    /**
     * The allowed argument is ignored; it exists so the method fits Maybe.map.
     */
    private ConfigurationPageEntry appListEntry(Boolean allowed) throws Exception {
        return createScreenEntry(ConfigurationPageEntry.Icon.app_list, "menu_applist",
                                 Controller.ScreenID.APP_LIST_BACKUP_SCREEN);
    }

    private ConfigurationPageEntry callLogEntry(Boolean allowed) throws Exception {
        return createScreenEntry(ConfigurationPageEntry.Icon.call_log, "menu_calllog",
                                 Controller.ScreenID.CALL_LOG_BACKUP_SCREEN);
    }

    /**
     * Runs for every emission of the feature list. Elements are cast to Feature, and phonebackup
     * stays null when no element's name matches, which later makes the three backup entries empty.
     */
    private ObservableSource<List<ConfigurationPageEntry>> buildEntries(List features) throws Exception {
        List<Observable<ConfigurationPageEntry>> entries = new ArrayList<>();

        Feature phonebackup = null;
        for (Object feature : features) {
            if (((Feature)feature).getName().equals(UserFeature.PHONEBACKUP.getFeatureName())) {
                phonebackup = (Feature)feature;
                break;
            }
        }

        // The order of these adds fixes the order on the page, because concat subscribes to them
        // in turn and an empty Maybe adds nothing. Example: phone backup inactive, help URL set
        // and privacy disabled gives contacts, settings, help, about.
        entries.add(contactsEntries().toObservable());
        entries.add(smsEntries(phonebackup).toObservable());
        entries.add(callLogEntries(phonebackup).toObservable());
        entries.add(appListEntries(phonebackup).toObservable());

        entries.add(settingsEntries().toObservable());
        entries.add(helpEntries().toObservable());
        entries.add(privacyEntries().toObservable());
        entries.add(aboutEntries().toObservable());

        // toList gathers the emitted entries into one list, and toObservable turns it back into an
        // ObservableSource for the flatMap in observeEntries.
        return Observable.concat(entries)
            .toList()
            .toObservable();
    }

    /**
     * Runs inside Maybe.fromCallable, so the help URL is read again on each build rather than
     * once.
     */
    private static Boolean hasHelpUrl() throws Exception {
        return StringUtils.isNotEmpty(Controller.getInstance().getCustomization().getHelpWebViewUrl());
    }

    private void showHelp(View v) {
        openHelpPage();
    }

    private ConfigurationPageEntry helpEntry(Boolean allowed) throws Exception {
        return createEntry(ConfigurationPageEntry.Icon.help, "menu_help", this::showHelp);
    }
    
    private void showPrivacy(View v) {
        openPrivacyPage();
    }

    private ConfigurationPageEntry privacyEntry(Boolean allowed) throws Exception {
        return createEntry(ConfigurationPageEntry.Icon.privacy, "menu_privacy", this::showPrivacy);
    }

    private ConfigurationPageEntry smsEntry(Boolean allowed) throws Exception {
        return createScreenEntry(ConfigurationPageEntry.Icon.sms, "menu_sms",
                                 Controller.ScreenID.SMS_BACKUP_SCREEN);
    }

    /**
     * Returns null rather than FALSE because Maybe.fromCallable completes empty on null, so a
     * missing or inactive feature skips the web access filter entirely.
     */
    private static Boolean activeFeatureOrNull(Feature feature) throws Exception {
        return feature != null && feature.getStatus() == Feature.Status.ACTIVE
            ? Boolean.TRUE
            : null;
    }

    /**
     * The argument is ignored; the method only has this shape so it can serve as a filter
     * predicate.
     */
    private boolean checkWebAccess(Boolean active) throws Exception {
        return isWebAccessEnabled();
    }

    /**
     * The checks run in order, so the capability checker is consulted only when the customization
     * enables the privacy screen and the URL is non-empty.
     */
    private Boolean isPrivacyPageEnabled() throws Exception {
        Customization custom = Controller.getInstance().getCustomization();
        String url = custom.getPrivacyPageUrl();
        if(!custom.isConfigurationScreenPrivacyEnabled()) {
            // no privacy page
            return Boolean.FALSE;
        }
        
        // if the url is empty, we do not show the page
        if(StringUtils.isEmpty(url)) {
            return Boolean.FALSE;
        }
        return capabilities.checkFeature(ServerCaps.Feature.WEB_PRIVACY_PAGE);
    }

    /**
     * The view is unused; the id comes from the lambda built in createScreenEntry.
     */
    private void navigateTo(Controller.ScreenID id, View v) {
        screenNavigator.showScreenById(id);
    }

    /**
     * Does nothing when the help URL is empty. Otherwise it opens the web view screen with the
     * URL, callback and title passed in the table under the PARAM_ keys.
     */
    private void openHelpPage() {
        Controller c = Controller.getInstance();
        Customization customization = c.getCustomization();
        MessageLookup lookup = c.getSourceManager();
        ScreenNavigator nav = c.getSyncManager();

        String url = customization.getHelpWebViewUrl();
        if(StringUtils.isNotEmpty(url)) {
            Hashtable<String, String> models = new Hashtable<String, String>();
            models.put("PARAM_URL", customization.getHelpWebViewUrl());
            models.put("PARAM_CALLBACK", customization.getPrivacyPolicyUrl());
            models.put("PARAM_TITLE", lookup.getMessage("helpscreen_title"));
            nav.showScreenWithTable( Controller.ScreenID.WEB_VIEW_SCREEN_ID, models);
        }
    }

    /**
     * The URL is not checked here; the entry that calls this exists only when isPrivacyPageEnabled
     * found a non-empty URL.
     */
    private void openPrivacyPage() {
        Controller c = Controller.getInstance();
        Customization customization = c.getCustomization();
        MessageLookup lookup = c.getSourceManager();
        String url = customization.getPrivacyPageUrl();
        String title = lookup.getMessage("privacy_page_title");
        navigator.onPair(title, url);
    }

    /**
     * The title is localized when the entry is built, so each list emission reads the message
     * again.
     */
    private ConfigurationPageEntry createEntry(ConfigurationPageEntry.Icon icon, String titleKey, View.OnClickListener listener) {
        return new ConfigurationPageEntry(icon, localize(titleKey), listener);
    }

    private ConfigurationPageEntry createScreenEntry(ConfigurationPageEntry.Icon icon, String titleKey, Controller.ScreenID id) {
        // The lambda captures id, so each entry opens its own screen whatever view is clicked.
        return createEntry(icon, titleKey, v -> navigateTo(id, v));
    }

    private Maybe<ConfigurationPageEntry> aboutEntries() {
        return Maybe.just(createScreenEntry(ConfigurationPageEntry.Icon.about, "menu_about",
                                       Controller.ScreenID.ABOUT_SCREEN_ID));
    }

    private Maybe<ConfigurationPageEntry> appListEntries(Feature phonebackup) {
        return featureEnabled(phonebackup).map(this::appListEntry);
    }

    private Maybe<ConfigurationPageEntry> callLogEntries(Feature phonebackup) {
        return featureEnabled(phonebackup).map(this::callLogEntry);
    }

    private Single<ConfigurationPageEntry> contactsEntries() {
        return Single.just(createScreenEntry(ConfigurationPageEntry.Icon.contacts, "type__contacts",
                                        Controller.ScreenID.CONTACTS_SCREEN_ID));
    }

    private Maybe<ConfigurationPageEntry> helpEntries() {
        return Maybe.fromCallable(ConfigurationPageBuilder::hasHelpUrl)
            .filter(RxUtils.IS_TRUE)
            .map(this::helpEntry);
    }

    private Maybe<ConfigurationPageEntry> privacyEntries() {
        return observePrivacyEnabled()
            .map(this::privacyEntry);
    }

    private Maybe<ConfigurationPageEntry> settingsEntries() {
        return Maybe.just(createScreenEntry(ConfigurationPageEntry.Icon.settings, "menu_settings",
                                       Controller.ScreenID.SETTINGS_SCREEN_ID));
    }

    private Maybe<ConfigurationPageEntry> smsEntries(Feature phonebackup) {
        return featureEnabled(phonebackup).map(this::smsEntry);
    }

    private String localize(String key) {
        return Controller.getInstance().getSourceManager().getMessage(key);
    }

    /**
     * Emits TRUE only for a non-null active feature, and otherwise completes empty.
     */
    private Maybe<Boolean> featureActive(Feature feature) {
        return Maybe.fromCallable(() -> activeFeatureOrNull(feature));
    }

    /**
     * The web access check runs only after the feature has been found active.
     */
    private Maybe<Boolean> featureEnabled(Feature feature) {
        return featureActive(feature).filter(this::checkWebAccess);
    }

    /**
     * The only public entry point: every features emission is turned into one complete entry list
     * by buildEntries.
     */
    public Observable<List<ConfigurationPageEntry>> observeEntries() {
        return userFeatures.observeFeatures().flatMap(this::buildEntries);
    }

    /**
     * Protected so subclasses can override it; here it returns the customization's SMS backup
     * flag.
     */
    protected boolean isWebAccessEnabled() {
        return Controller.getInstance().getCustomization().isSmsBackupEnabled();
    }
}
