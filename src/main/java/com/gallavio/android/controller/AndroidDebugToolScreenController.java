/*
 * Builds the debug tool screen's list of developer diagnostics and runs the one the user picks.
 * The constructor caches collaborators taken from the Controller it receives. show() sets up the
 * action bar and hands the screen a vector of DebugOption objects. The screen then calls runOption
 * with the chosen item, which invokes that item's execute(). The options dump storage tables to
 * the log, show ids or tokens in dialogs and copy them to the clipboard, toggle logging, enqueue
 * or inspect WorkManager jobs, or rewrite configuration values. Non-static inner options read the
 * shared screen, controller, configuration, navigator and dataManager fields, so only an instance
 * of this controller can create them.
 */
package com.gallavio.android.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import eventbus.EventBus;

import com.gallavio.android.InvitationToRateHelper;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.work.jalrinix.JalriNixWorker;
import com.gallavio.android.work.jalrinix.RemoteJalriNixCheckWorker;
import com.gallavio.android.work.puzzle.PuzzleNotificationWorker;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UnprotectedItemsNotifier;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableUtils;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.util.AndroidLogger;
import com.gallavio.util.LogManager;
import com.gallavio.util.LogUtils;
import com.gallavio.util.LogWriter;
import com.gallavio.util.RxUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import app.sync.config.SyncRegistry;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import schedulers.MainThreadScheduler;

import app.screen.ScreenNavigator;

import network.OkHttp3ConnectionAdapter;

import app.platform.ServiceLocator;

import app.sync.refresh.SourceRegistry;

import schedulers.AppSchedulers;

import app.family.storage.FamilyPlugin;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Controller for the debug tool screen.
 */
public class AndroidDebugToolScreenController {

    /**
     * The screen is the target for every toast and dialog, and the Context used for system
     * services and WorkManager.
     */
    private final AndroidDebugToolScreen screen;
    private final Controller controller;
    private final Configuration configuration;
    private final ScreenNavigator navigator;
    /**
     * Holds the SourceRegistry returned by getConnector(). Options use it to reach the registered
     * sources, the file source and the local family store.
     */
    private final SourceRegistry dataManager;

    /**
     * Collaborators are read from the controller once, here. Options built later use these final
     * fields; only some options call Controller.getInstance() directly instead.
     */
    public AndroidDebugToolScreenController(AndroidDebugToolScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;

        this.navigator = controller.getSyncManager();
        this.configuration = controller.getConfiguration();
        this.dataManager = controller.getConnector();
    }

    /**
     * Expects the screen's support action bar to exist already, because the result of
     * getSupportActionBar() is used without a check.
     */
    public void show() {
        screen.getSupportActionBar().setTitle("Debug Tool");
        screen.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The option list is rebuilt on every call, so the per-source entries reflect the sources
        // registered at that moment.
        screen.setDebugItems(createOptions());
    }

    /**
     * Delegates straight to execute(). Anything an option throws propagates to the caller, and
     * CrashOption relies on that.
     */
    public void runOption(DebugOption option) {
        option.execute();
    }

    /**
     * Insertion order is display order. Fixed entries come first, then two entries per visible
     * registered source, then the remaining fixed entries, and finally two work-status entries.
     * For example, with three registered sources of which two are visible, four source entries
     * follow MediaScanOption.
     */
    private Vector<DebugOption> createOptions() {
        Vector<DebugOption> options = new Vector<>();
        options.add(new LogcatOption());
        options.add(new ScreenSizeOption());
        options.add(new ResetWorkManagerOption());
        options.add(new NetworkLoggingOption());
        options.add(new SdCardFilesOption());
        options.add(new SampleWebViewOption());
        options.add(new LastCrashReportOption());
        options.add(new StoragesPathOption());
        options.add(new BusVerboseModeOption());
        options.add(new MediaScanOption());
        // Each visible source gets its metadata entry and then its excluded-metadata entry.
        // Sources whose isVisible() is false get no entry at all.
        for (Enumeration<AbstractSource> en = dataManager.getRegisteredSources(); en.hasMoreElements(); ) {
            AbstractSource source = en.nextElement();
            if(source.isVisible()) {
                options.add(new SourceMetadataOption(source));
                options.add(new SourceExcludedMetadataOption(source));
            }
        }
        options.add(new FoldersMetadataOption());
        options.add(new FamilyMetadataOption());
        options.add(new FamilyMembersOption());
        options.add(new FamilyInvitesOption());
        options.add(new PackageInfoOption());
        options.add(new AnalyticsInfoOption());
        options.add(new DeviceIdOption());
        options.add(new LabelsMetadataOption());
        options.add(new LabelsMembershipMetadataOption());
        options.add(new OauthTokenRefreshOption());
        options.add(new AdvertisingIdOption());
        options.add(new CloudMessagingTokenOption());
        options.add(new ContactSyncAnchorResetOption());
        options.add(new ContactsSyncOption());
        options.add(new FirebaseInstanceIdOption());
        options.add(new FirebaseInstanceTokenOption());
        options.add(new AuthenticationTypeOption());
        options.add(new ShowRateInvitationOption());
        options.add(new EnableRateTimingOption());
        options.add(new CrashOption());
        options.add(new JalriNixOption());
        options.add(new RemoteJalriNixCheckOption());
        options.add(new ShowNewPuzzleOption());
        options.add(new PuzzleNotificationOption());
        options.add(new CollageDiscoveryNotificationOption());
        options.add(new InvalidCredentialsLogoutOption());
        // getWorkInfosForUniqueWork matches only work enqueued as unique work under exactly these
        // strings. A tag or a class name alone is not matched.
        options.add(new WorkStatusOption("RemoteJalriNixCheckWorker"));
        options.add(new WorkStatusOption("PuzzleNotificationWorker"));
        return options;
    }

    /**
     * Base type for every list entry. toString delegates to getTitle, so anything that renders
     * options through toString shows the title.
     */
    public static abstract class DebugOption {
        public abstract String getTitle();

        @Override
        public String toString() {
            return getTitle();
        }

        /**
         * Runs on whatever thread calls runOption. Options that need background work schedule it
         * themselves, as AdvertisingIdOption and MediaScanOption do.
         */
        public abstract void execute();
    }

    /**
     * Dumps the source's table from getTable(), whereas SourceMetadataOption reads
     * getMetadataTable() and checks it for null.
     */
    public static class SourceExcludedMetadataOption extends DebugOption {

        private final AbstractSource source;

        public SourceExcludedMetadataOption(AbstractSource source) {
            this.source = source;
        }

        @Override
        public String getTitle() {
            return "Log excluded metadata for " + source.getName();
        }

        @Override
        public void execute() {
            // Messages are passed to LogUtils as suppliers, so the text, including a full table
            // dump, is built only when LogUtils invokes the supplier.
            LogUtils.info("LogExcludedMetadataOption", () -> excludedHeader());
            Table table = source.getTable();
            // table is effectively final, so the lambda can capture it. The dump is produced by
            // TableUtils at log time.
            LogUtils.info("LogExcludedMetadataOption", () -> describeTable(table));
        }

        private String excludedHeader() {
            return "Current excluded metadata for source " + source.getName() + ":";
        }

        private static String describeTable(Table table) {
            return TableUtils.dumpTable(table);
        }
    }

    /**
     * One instance exists per visible source. It logs a header and then either the metadata table
     * dump or a fallback line when the source has no metadata table.
     */
    private static class SourceMetadataOption extends DebugOption {

        private final AbstractSource source;

        public SourceMetadataOption(AbstractSource source) {
            this.source = source;
        }

        @Override
        public String getTitle() {
            return "Log metadata for source " + source.getName();
        }

        @Override
        public void execute() {
            LogUtils.info("LogSourceMetadataOption", () -> sourceHeader());
            Table table = source.getMetadataTable();
            // A null metadata table logs the fallback message instead of calling
            // TableUtils.dumpTable.
            if (table == null) {
                LogUtils.info("LogSourceMetadataOption", () -> noSourceMetadata());
            } else {
                LogUtils.info("LogSourceMetadataOption", () -> describeTable(table));
            }
        }

        private String sourceHeader() {
            return "Current metadata for source " + source.getName() + ":";
        }

        private static String noSourceMetadata() {
            return "No metadata for this source";
        }

        private static String describeTable(Table table) {
            return TableUtils.dumpTable(table);
        }
    }

    /**
     * Same pattern as SourceMetadataOption, but the table comes from the registry's file source
     * rather than from a per-source entry.
     */
    private class FoldersMetadataOption extends DebugOption {

        public FoldersMetadataOption() {
        }

        @Override
        public String getTitle() {
            return "Log metadata for folders";
        }

        @Override
        public void execute() {
            LogUtils.info("LogFoldersMetadataOption", () -> foldersHeader());
            Table table = dataManager.getFileSource().getTable();
            if (table == null) {
                LogUtils.info("LogFoldersMetadataOption", () -> noFoldersMetadata());
            } else {
                LogUtils.info("LogFoldersMetadataOption", () -> describeTable(table));
            }
        }

        private static String foldersHeader() {
            return "Current metadata for folders:";
        }

        private static String noFoldersMetadata() {
            return "No metadata for this folder";
        }

        private static String describeTable(Table table) {
            return TableUtils.dumpTable(table);
        }
    }

    /**
     * Unlike the other dump options, this one opens the family active table itself and logs a
     * column-name line followed by one line per row.
     */
    private class FamilyMetadataOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Log family metadata ";
        }

        @Override
        public void execute() {
            LogUtils.info("LogFamilyMetadataOption", () -> familyHeader());
            Table table = dataManager.getLocalSource().getActiveTable();
            if (table == null) {
                LogUtils.info("LogFamilyMetadataOption", () -> noFamilyMetadata());
            } else {
                try {
                    // The nested try/finally blocks close the cursor before the table. The table
                    // is closed even when selectAll or the row loop fails.
                    table.open();
                    try {
                        StringBuilder sb = new StringBuilder();
                        // Joins the column names with ", " and skips the separator after the last
                        // index. For example, columns id, name and role give "id, name, role".
                        for (int i = 0; i < table.getColumnCount(); i++) {
                            sb.append(table.getColumnName(i));
                            if (i < table.getColumnCount() - 1) {
                                sb.append(", ");
                            }
                        }
                        // The method reference binds this StringBuilder now, so the supplier
                        // returns the joined header whenever it is invoked.
                        LogUtils.info("LogFamilyMetadataOption", sb::toString);
                        RecordCursor cursor = table.selectAll();
                        try {
                            while (cursor.hasMoreElements()) {
                                // The receiver of a method reference is evaluated immediately, so
                                // nextElement() advances the cursor on every iteration even if
                                // LogUtils never calls toString.
                                LogUtils.info("LogFamilyMetadataOption", cursor.nextElement()::toString);
                            }
                        } finally {
                            cursor.close();
                        }
                    } finally {
                        table.close();
                    }
                } catch (Throwable t) {
                    LogUtils.info("LogFamilyMetadataOption", () -> queryErrorMessage(t));
                }
            }
        }

        private static String familyHeader() {
            return "Current family metadata ";
        }

        private static String noFamilyMetadata() {
            return "No metadata for family";
        }

        private static String queryErrorMessage(Throwable t) {
            return "Cannot open and query metadata" + t.getMessage();
        }
    }

    /**
     * familyStore is a field initializer. It reads dataManager from the enclosing controller when
     * the option is constructed, which happens on each show().
     */
    private class FamilyMembersOption extends DebugOption {

        private final FamilyPlugin familyStore = dataManager.getLocalSource();

        public FamilyMembersOption() {
        }

        @Override
        public String getTitle() {
            return "Log family members";
        }

        @Override
        public void execute() {
            LogUtils.info("LogFamilyMembersOption", () -> membersHeader());
            // getMembersTable() returns a wrapper whose getTable() supplies the table dumped
            // below.
            Table table = familyStore.getMembersTable().getTable();
            LogUtils.info("LogFamilyMembersOption", () -> describeTable(table));
        }

        private static String membersHeader() {
            return "Family members:";
        }

        private static String describeTable(Table table) {
            return TableUtils.dumpTable(table);
        }
    }

    /**
     * Mirrors FamilyMembersOption but dumps the invites table of the same local store.
     */
    private class FamilyInvitesOption extends DebugOption {

        private final FamilyPlugin familyStore = dataManager.getLocalSource();

        public FamilyInvitesOption() {
        }

        @Override
        public String getTitle() {
            return "Log family invites";
        }

        @Override
        public void execute() {
            LogUtils.info("LogFamilyInvitesOption", () -> invitesHeader());
            Table table = familyStore.getInvitesTable().getTable();
            LogUtils.info("LogFamilyInvitesOption", () -> describeTable(table));
        }

        private static String invitesHeader() {
            return "Family invites:";
        }

        private static String describeTable(Table table) {
            return TableUtils.dumpTable(table);
        }
    }

    /**
     * Logs a header and then one line per storage root reported by the controller's utils.
     */
    private class StoragesPathOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Log storages path";
        }

        @Override
        public void execute() {
            Vector<String> availableStorages = controller.getUtils().getStorageRoots();
            LogUtils.info("LogStoragesOption", () -> storagesHeader());
            // A null list logs only the header. An empty list logs the header with no following
            // lines.
            if (availableStorages != null) {
                for (String storage : availableStorages) {
                    LogUtils.info("LogStoragesOption", () -> describeStorage(storage));
                }
            }
        }

        private static String storagesHeader() {
            return "Available storages:";
        }

        private static String describeStorage(String storageName) {
            return storageName;
        }
    }


    /**
     * The boolean returned by toggleVerboseMode selects the toast: true shows the enabled message,
     * false the disabled one.
     */
    private class BusVerboseModeOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Toggle bus verbose mode";
        }

        @Override
        public void execute() {
            EventBus bus = EventBus.getInstance();
            if (bus.toggleVerboseMode()) {
                navigator.showToast(screen, "Vorbose mode is now enabled");
            } else {
                navigator.showToast(screen, "Vorbose mode is now disabled");
            }
        }
    }

    /**
     * Reads the sizes in dp from the application context's current configuration and posts them as
     * a toast.
     */
    private class ScreenSizeOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Show screen size";
        }

        @Override
        public void execute() {
            Context appContext = screen.getApplicationContext();
            int screenHeight = appContext.getResources().getConfiguration().screenHeightDp;
            int screenWidth = appContext.getResources().getConfiguration().screenWidthDp;
            // The values are concatenated with no separator between them. A height of 640 and a
            // width of 360 give "h:640w:360".
            String message = "h:" + screenHeight + "w:" + screenWidth;
            navigator.postToast(message);
        }
    }

    /**
     * Reads this app's own PackageInfo and shows version and package details in one multi-line
     * toast.
     */
    private class PackageInfoOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Retrieve Package Information";
        }

        @Override
        public void execute() {

            Context context = screen.getApplicationContext();
            PackageManager manager = context.getPackageManager();
            final String packageName = context.getPackageName();
            try {
                // Flag 0 requests no extra data, which is enough for versionCode and versionName.
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                int version = info.versionCode;
                String versionName = info.versionName;
                navigator.showToast(screen, "App version: " + versionName + '\n'

                    + "Version Code: " + version + '\n'

                    + "Package name: " + packageName+ '\n'

                    + "Application id: com.example.sample" + '\n'

                    + "Flavor: prodSample"
                );
            } catch (PackageManager.NameNotFoundException e) {
                // On NameNotFoundException only the stack trace is printed and no toast appears.
                e.printStackTrace();
            }

        }
    }

    private class AnalyticsInfoOption extends DebugOption {


        @Override
        public String getTitle() {
            return "Retrieve analytics Information";
        }

        @Override
        public void execute() {

            try {

                AndroidDebugToolScreen debugScreen = screen;

            }

            catch (NullPointerException nullpointerException) {

                LogUtils.info("AnalyticsInfos",
                        () -> nullPointerMessage(nullpointerException));

            }

        }

        private static String nullPointerMessage(NullPointerException nullpointerException) {
            return "Catched nullPointer: " + nullpointerException.getMessage();
        }
    }

    /**
     * Gets the id through the global Controller instance rather than the cached configuration
     * field. The same value is logged and posted as a toast.
     */
    private class DeviceIdOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Get device id";
        }

        @Override
        public void execute() {
            String deviceId = Controller.getInstance().getConfiguration().ensureDeviceId();
            LogUtils.info("AndroidDebugToolScreenController", () -> deviceIdMessage(deviceId));
            navigator.postToast(deviceId);
        }

        private static String deviceIdMessage(String deviceId) {
            return "device id is " + deviceId;
        }
    }

    /**
     * A new Labels instance is created inside the supplier, so the labels table is built only when
     * the log message is actually produced.
     */
    private class LabelsMetadataOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Log labels metadata";
        }

        @Override
        public void execute() {
            LogUtils.info("AndroidDebugToolScreenController", () -> labelsLog());
        }

        private static String labelsLog() {
            return TableUtils.dumpTable(new Labels().getLabelsTable());
        }
    }

    /**
     * Same as LabelsMetadataOption, but dumps the label-to-item membership table from
     * getLabelItemsTable().
     */
    private class LabelsMembershipMetadataOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Log labels membership metadata";
        }

        @Override
        public void execute() {
            LogUtils.info("AndroidDebugToolScreenController", () -> labelsMembershipLog());
        }

        private static String labelsMembershipLog() {
            return TableUtils.dumpTable(new Labels().getLabelItemsTable());
        }
    }

    /**
     * Only writes the string "0" as the configuration's expires-in value. No request is made here,
     * so any refresh depends on code that later reads that value.
     */
    private static class OauthTokenRefreshOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Trigger Oauth token refresh";
        }

        @Override
        public void execute() {
            Controller.getInstance().getConfiguration().setExpiresIn("0");
        }
    }

    /**
     * Looks up the advertising id on a background thread and shows the result on the main thread.
     */
    private class AdvertisingIdOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Show Google Advertising Client Id";
        }

        @Override
        public void execute() {
            // getAdvertisingIdInfo blocks and must not run on the main thread. So emission happens
            // on the io scheduler, and the dialog is observed on the main-thread scheduler. Errors
            // go to RxUtils.LOG_ERROR.
            Observable.create(this::fetchAdvertisingId)
                    .subscribeOn(AppSchedulers.io())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(this::showAdvertisingId, RxUtils.LOG_ERROR);
        }

        /**
         * Emits a single value and never calls onComplete. A null id is mapped to "" because
         * RxJava 2 rejects null in onNext.
         */
        private void fetchAdvertisingId(ObservableEmitter<String> emitter) throws Exception {
            AdvertisingIdClient.Info info =
                    AdvertisingIdClient.getAdvertisingIdInfo(screen.getApplicationContext());
            String id = info.getId();
            emitter.onNext(id == null ? "" : id);
        }

        private void showAdvertisingId(String id) throws Exception {
            // The emitted value is never null, so in practice the empty string produced above is
            // what selects the failure dialog.
            if (id == null || id.isEmpty()) {
                ServiceLocator.getDialogManager().showTitledMessage(screen, "Sad news",
                        "Unable to get advertising info", "oh \uD83D\uDE1E");
            } else {
                ServiceLocator.getDialogManager().showTitledMessage(screen, "Here's your id",
                        id + " (copied to clipboard)", "Got it");
                // The clip label is only a description. The id itself is the clipboard text.
                ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("googleAdvertisingId", id);
                cm.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Reads the token stored in configuration, with no network call. Only null selects the failure
     * dialog; an empty string goes to the success branch.
     */
    private class CloudMessagingTokenOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Show Cloud Messaging token for this device";
        }

        @Override
        public void execute() {
            String token = Controller.getInstance().getConfiguration().getGcmToken();
            if (token == null) {
                ServiceLocator.getDialogManager().showTitledMessage(screen, "Sad news",
                        "Unable to get cloud token",
                        "oh \uD83D\uDE1E");
            } else {
                ServiceLocator.getDialogManager().showTitledMessage(screen, "Here's your cloud token",
                        token + " (copied to clipboard)", "Got it");
                ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("cloudMessagingToken", token);
                cm.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Delegates to the sync manager from the SyncRegistry singleton. It does not go through the
     * controller's fields.
     */
    private static class ContactSyncAnchorResetOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Reset contact sync anchor";
        }

        @Override
        public void execute() {
            SyncRegistry.getInstance().getSyncManager().resetAnchor();
        }
    }

    private static class ContactsSyncOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Trigger contacts sync ";
        }

        @Override
        public void execute() {
            SyncRegistry.getInstance().getSyncScheduler().start(true);
        }
    }

    /**
     * Creates a helper bound to the screen on each tap and asks it to request a review.
     */
    private class ShowRateInvitationOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Show invitation to rate";
        }

        @Override
        public void execute() {
            InvitationToRateHelper inAppActions = new InvitationToRateHelper(screen);
            inAppActions.requestReview();
        }
    }

    /**
     * getId() returns an asynchronous Task. Only a success listener is attached, so a failure
     * shows nothing.
     */
    private class FirebaseInstanceIdOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Get Firebase Instance Id";
        }

        @Override
        public void execute() {
            FirebaseInstallations.getInstance().getId()
                    .addOnSuccessListener(this::copyFirebaseId);
        }

        /**
         * Runs when the Task succeeds. Play services Task listeners added without an executor run
         * on the main thread, so touching the clipboard and showing the dialog here is on the UI
         * thread.
         */
        private void copyFirebaseId(String id) {
            LogUtils.info("AndroidDebugToolScreenController", () -> firebaseIdMessage(id));
            ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("FirebaseInstanceId", id);
            cm.setPrimaryClip(clip);
            controller.getControllerHelper().showErrorDialog(screen,id+" (copied to clipboard)");
        }

        private static String firebaseIdMessage(String id) {
            return "Firebase Instance Id: " + id;
        }
    }

    /**
     * Same flow as FirebaseInstanceIdOption, using the messaging token Task instead of the
     * installation id.
     */
    public class FirebaseInstanceTokenOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Get Firebase Instance Token";
        }

        @Override
        public void execute() {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(this::copyFirebaseToken);
        }

        private void copyFirebaseToken(String token) {
            LogUtils.info("AndroidDebugToolScreenController", () -> firebaseTokenMessage(token));
            ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("FirebaseInstanceToken", token);
            cm.setPrimaryClip(clip);
            controller.getControllerHelper().showErrorDialog(screen,token+" (copied to clipboard)");
        }

        private static String firebaseTokenMessage(String token) {
            return "Firebase Instance Token: " + token;
        }
    }

    /**
     * Creates a new credentials handler from the cached configuration each time and shows the type
     * it reports in the controller helper's dialog.
     */
    private class AuthenticationTypeOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Get Authentication Type";
        }

        @Override
        public void execute() {
            String authenticationType = configuration.createCredentialsHandler().getAuthenticationType();
            controller.getControllerHelper().showErrorDialog(screen,authenticationType);
        }
    }

    /**
     * Logs the stored crash report text, or "none" when configuration has no report.
     */
    private class LastCrashReportOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Log last crash stacktrace";
        }

        @Override
        public void execute() {
            LogUtils.info("LogLastCrashReportOption", () -> lastCrashMessage());
        }

        private String lastCrashMessage() {
            return "Last crash stacktrace: " + (configuration.getLastCrashReport() != null
                    ? configuration.getLastCrashReport() : "none");
        }
    }

    /**
     * Rewinds the rate-invitation timing state directly in configuration.
     */
    private static class EnableRateTimingOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Enable timing for invitation to rate";
        }

        @Override
        public void execute() {
            // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, computed in long arithmetic.
            long eightDaysInMillis = 8L * 24L * 60L * 60L * 1_000L;
            Controller.getInstance().getConfiguration().setInAppRateLastShown(0);
            // Resets the last-shown time to 0 and backdates the install timestamp. With a current
            // time T, the stored install time becomes T − 691,200,000.
            Controller.getInstance().getConfiguration().setInstallTimestamp(System.currentTimeMillis() - eightDaysInMillis);
        }
    }

    /**
     * Adds or removes a logcat writer, depending on how the current global LogWriter is composed.
     */
    private class LogcatOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Toggle logcat";
        }

        @Override
        public void execute() {
            LogWriter logWriter = LogUtils.getLogWriter();

            String message = null;
            // Composite case: the first AndroidLogger found is removed. If none is present, a new
            // one is added. Either way a toast reports the result.
            if (logWriter instanceof LogManager) {
                LogManager logManager = (LogManager) logWriter;

                AndroidLogger logcatLogger = null;
                // Only the first matching writer is removed. If several AndroidLoggers are
                // registered, each later tap removes one more.
                for (LogWriter writer : logManager.getWriters()) {
                    if (isLogcatLogger(writer)) {
                        logcatLogger = (AndroidLogger) writer;
                        break;
                    }
                }
                if (logcatLogger == null) {
                    logManager.addWriter(createLogger());
                    message = "Logcat enabled";
                } else {
                    logManager.removeWriter(logcatLogger);
                    message = "Logcat disabled";
                }
            } else if (!isLogcatLogger(logWriter)) {
                LogManager manager = new LogManager();
                manager.addWriter(createLogger());
                manager.addWriter(logWriter);
                // Passes the current level back in, so swapping in the composite writer keeps the
                // configured log level.
                LogUtils.setLogWriter(manager, LogUtils.getLogLevel());
            } else {
                // The only writer is already an AndroidLogger and is not wrapped in a LogManager,
                // so there is nothing to toggle.
                message = "Logcat is enabled by default";
            }

            if (message != null) {
                navigator.showToast(screen, message);
            }

        }

        private boolean isLogcatLogger(LogWriter writer) {
            return writer instanceof AndroidLogger;
        }

        private LogWriter createLogger() {
            return new AndroidLogger("ExampleSync");
        }

    }

    /**
     * Lists the entries of a fixed external card path with their write and read flags.
     */
    private static class SdCardFilesOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Log sd card files";
        }

        @Override
        public void execute() {
            try {
                File dir = new File("/storage/extSdCard");
                LogUtils.info("LogExtSdCardFiles", () -> sdCardHeader());
                // File.listFiles() returns null when the path is missing or not a directory. The
                // resulting exception from this loop is caught below and logged as an error.
                for (File file : dir.listFiles()) {
                    LogUtils.info("LogExtSdCardFiles", () -> describeFile(file));
                }
            } catch (Exception e) {
                LogUtils.error("LogExtSdCardFiles", () -> exceptionMessage(), e);
            }
        }

        private static String describeFile(File file) {
            // For example, a writable directory named DCIM that can be read logs as "name=DCIM,
            // w=true, r=true".
            return "name=" + file.getName() + ", w=" + file.canWrite() + ", r=" + file.canRead();
        }

        private static String sdCardHeader() {
            return "External sd card files:";
        }

        private static String exceptionMessage() {
            return "Exception";
        }
    }

    /**
     * Opens the web view screen with a parameter map. The keys must match the names that screen
     * reads from its data.
     */
    private class SampleWebViewOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Load sample web view";
        }

        @Override
        public void execute() {
            Map<String, Object> data = new HashMap<>();
            data.put("PARAM_IGNORE_SSL", true);
            data.put("PARAM_URL", "http://google.com");
            data.put("PARAM_TITLE", "My custom title");
            data.put("PARAM_CALLBACK", "navclose");
            navigator.showScreenWithData(Controller.ScreenID.WEB_VIEW_SCREEN_ID, data);
        }
    }

    private class MediaScanOption extends DebugOption {
        @Override
        public String getTitle() {
            return "Trigger media scan for unprotected items logs";
        }

        /**
         * The scan runs on the io scheduler. Completion is ignored, and errors raised during the
         * scan go to RxUtils.LOG_ERROR.
         */
        @Override
        public void execute() {
            try {
                new UnprotectedItemsNotifier(controller)
                        .scanUnprotectedItems()
                        .subscribeOn(AppSchedulers.io())
                        .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
            } catch (Exception e) {
                LogUtils.error("CheckUnprotectedItems", () -> exceptionMessage(), e);
            }
        }

        private static String exceptionMessage() {
            return "Exception";
        }
    }

    /**
     * Branches on the adapter's isConnected() state. When it is true, retry is switched off right
     * away. When it is false, enabling happens only after the user confirms the dialog.
     */
    private class NetworkLoggingOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Toggle network logging";
        }

        @Override
        public void execute() {
            Context appContext = screen.getApplicationContext();
            // A new adapter is created from the global configuration and customization each time.
            // Its state decides which branch runs.
            final OkHttp3ConnectionAdapter provider =
                    (OkHttp3ConnectionAdapter) OkHttp3ConnectionAdapter.createWithContext(appContext,
                            Controller.getInstance().getConfiguration(), Controller.getInstance().getCustomization());
            if (provider.isConnected()) {
                provider.setRetryEnabled(false);
                navigator.showToast(screen, "Network logging is now disabled");
            } else {

                // The lambda captures this same adapter, so Ok acts on the instance whose state
                // was just checked. Cancel passes null, so nothing happens on cancel.
                Runnable logcatYes = () -> enableNetworkLogging(provider);
                ServiceLocator.getDialogManager().showTwoButtonDialog(screen, "Network logging",
                        "You are enabling the secure network logging. From now on the app’s logs may " +
                                "contain personal info and some HTTP requests/responses done by the app. " +
                                "The secure network logging will be automatically disabled and reset after " +
                                "one week. You can disable it manually from this menu at any time.",
                        "Ok", logcatYes, "Cancel", null);
            }
        }

        private void enableNetworkLogging(OkHttp3ConnectionAdapter provider) {
            provider.setRetryEnabled(true);
            navigator.showToast(screen, "Network logging is now enabled");
        }
    }

    /**
     * Cancels every WorkManager job of the app, including the requests the worker options below
     * enqueue.
     */
    private class ResetWorkManagerOption extends DebugOption {

        @Override
        public String getTitle() {
            return "ResetWorkManager";
        }

        @Override
        public void execute() {
            WorkManager.getInstance(screen).cancelAllWork();
        }
    }

    /**
     * The exception propagates out of execute() and runOption to the caller, so the app crashes
     * unless something up the stack catches it.
     */
    private static class CrashOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Crash the app using crashlytics";
        }

        @Override
        public void execute() {
            throw new RuntimeException("Crash");
        }
    }

    /**
     * Enqueues a single JalriNixWorker request that starts after 10 seconds. It is plain,
     * non-unique work, so each tap adds another request. The tag is not a unique work name.
     */
    private class JalriNixOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Run feature hint";
        }

        @Override
        public void execute() {
            WorkManager.getInstance(screen.getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(JalriNixWorker.class)
                            .addTag("JalriNixWorker_AndroidDebugToolScreenController")
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .build()
            );
        }

    }

    /**
     * Same enqueue pattern as JalriNixOption, for RemoteJalriNixCheckWorker with its own tag.
     */
    private class RemoteJalriNixCheckOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Run remote feature hint check";
        }

        @Override
        public void execute() {
            WorkManager.getInstance(screen.getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(RemoteJalriNixCheckWorker.class)
                            .addTag("RemoteJalriNixCheckWorker_AndroidDebugToolScreenController")
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .build()
            );
        }
    }

    /**
     * Navigates directly to the puzzle screen by its screen id.
     */
    private class ShowNewPuzzleOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Show new puzzle";
        }

        @Override
        public void execute() {
            navigator.showScreenById(Controller.ScreenID.PUZZLE_SCREEN_ID);
        }
    }

    /**
     * Same 10-second one-time enqueue as the other worker options, for PuzzleNotificationWorker.
     */
    private class PuzzleNotificationOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Run puzzle hint notification";
        }

        @Override
        public void execute() {
            WorkManager.getInstance(screen.getApplicationContext()).enqueue(
                    new OneTimeWorkRequest.Builder(PuzzleNotificationWorker.class)
                            .addTag("PuzzleNotificationWorker_AndroidDebugToolScreenController")
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .build()
            );
        }
    }

    /**
     * Delegates to the controller's source state to show the collage.
     */
    private class CollageDiscoveryNotificationOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Collage discovery notification";
        }

        @Override
        public void execute() {
            controller.getSourceState().showCollage();
        }
    }

    /**
     * Reports the state of one unique work name in the controller helper's dialog.
     */
    private class WorkStatusOption extends DebugOption {

        private final String workName;

        public WorkStatusOption(String workName) {
            this.workName = workName;
        }

        @Override
        public String getTitle() {
            return "Get " + workName + " work status";
        }

        @Override
        public void execute() {
            Future<List<WorkInfo>> workInfos =
                    WorkManager.getInstance(screen.getApplicationContext())
                            .getWorkInfosForUniqueWork(workName);
            try {
                // Future.get() blocks the calling thread until WorkManager answers. Interruption
                // or execution failures fall into the catch below.
                List<WorkInfo> infos = workInfos.get();
                // Exactly one entry is reported as running or enqueued. Every state other than
                // RUNNING, including finished states, is shown as enqueued. Zero or several
                // entries are shown as not in the work list.
                if (infos.size() == 1) {
                    WorkInfo workInfo = infos.get(0);
                    if (workInfo.getState() == WorkInfo.State.RUNNING) {
                        controller.getControllerHelper().showErrorDialog(screen,workName + " running");
                    } else {
                        controller.getControllerHelper().showErrorDialog(screen,workName + " enqueued");
                    }
                } else {
                    controller.getControllerHelper().showErrorDialog(screen,workName + " cancelled (not in work list)");
                }
            } catch (Exception e) {
                controller.getControllerHelper().showErrorDialog(screen,workName + " cancelled (exception)");
            }
        }
    }

    /**
     * Publishes a LogoutTrigger with the InvalidCredentials cause on the shared EventBus. Whatever
     * handles that event performs the logout.
     */
    private static class InvalidCredentialsLogoutOption extends DebugOption {

        @Override
        public String getTitle() {
            return "Simulate logout invalid credentials";
        }

        @Override
        public void execute() {
            EventBus.getInstance().publish(new LogoutTrigger(
                    AuthenticatorInterceptorInterfaces.LogoutHandler.Cause.InvalidCredentials));
        }
    }
}
