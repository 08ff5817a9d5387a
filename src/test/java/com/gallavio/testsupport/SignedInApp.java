package com.gallavio.testsupport;

import android.content.Intent;
import android.os.Looper;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * Test support (not a test): starts the stand-in server on a free port, points the app at it through
 * its own CUSTOM_SYNC_URL setting and signs a user in through the login screen's own path
 * (AndroidLoginScreen with the AUTO_LOGIN extras -> LoginScreenController -> AuthenticationController).
 * Use from a Robolectric test (the real CustomApplication):
 * <pre>try (SignedInApp app = SignedInApp.signIn("alice")) { ... app.server ... app.user ... }</pre>
 * The app's singletons (AppInitializer, Controller, the sync clients they build) outlive a test in one
 * JVM, as a process would outlive an activity, so one server serves every test of the JVM, and each
 * sign-in gets its own account on it: app.user is the given name with a number added.
 */
public final class SignedInApp implements AutoCloseable {

    public final StandInServer server;
    public final String user;
    public final ActivityController<AndroidLoginScreen> loginScreen;

    private SignedInApp(StandInServer server, String user, ActivityController<AndroidLoginScreen> loginScreen) {
        this.server = server;
        this.user = user;
        this.loginScreen = loginScreen;
    }

    private static StandInServer shared;
    private static int accounts;

    /** Starts the stand-in server (once per JVM) and points the app at it, without signing in. */
    public static synchronized StandInServer startServer() throws Exception {
        presetSyncUrl();
        Controller.getInstance().getConfiguration().setCustomSyncUrl(shared.getBaseUrl());
        keepAppDataDir();
        return shared;
    }

    private static synchronized StandInServer sharedServer() throws java.io.IOException {
        if (shared == null) {
            StandInServer server = new StandInServer(0);
            server.start();
            shared = server;
        }
        return shared;
    }

    /**
     * In a test marked @LazyApplication(LazyLoad.ON) the app is created on first use. Before that,
     * store the stand-in server's URL as the app's CUSTOM_SYNC_URL setting (its "fnblPref" settings
     * file in the data folder Robolectric gives the package), as a device has it stored before the app
     * starts: the clients the app builds once at start (system information, uploads) then use it.
     * LOG_LEVEL is there too, as after any earlier run (without it the app takes this start for its
     * first and loads its defaults instead of the stored settings).
     * Without the annotation the app has started already and this does nothing.
     */
    private static void presetSyncUrl() throws java.io.IOException {
        StandInServer server = sharedServer();
        if (RuntimeEnvironment.application != null) {
            return;
        }
        java.nio.file.Path prefs = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.gallavio.zefiro-dataDir").resolve("shared_prefs");
        java.nio.file.Files.createDirectories(prefs);
        java.nio.file.Files.write(prefs.resolve("fnblPref.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + "<map>\n    <string name=\"LOG_LEVEL\">1</string>\n"
                + "    <string name=\"CUSTOM_SYNC_URL\">" + server.getBaseUrl() + "</string>\n</map>\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication(); // the app starts now, reading them
    }

    /**
     * The app's singletons keep the context (and data folder) of the test that started the app in
     * this JVM; Robolectric deletes that test's folder when it ends. Recreate it so the app can go on
     * writing its settings and databases there, as the process of a real device would.
     */
    private static void keepAppDataDir() {
        java.io.File dataDir = Controller.getInstance().getConfiguration().getContext().getDataDir();
        for (String folder : new String[] {"databases", "shared_prefs", "files", "cache", "no_backup"}) {
            new java.io.File(dataDir, folder).mkdirs();
        }
    }

    public static SignedInApp signIn(String name) throws Exception {
        StandInServer server = startServer();
        String user;
        synchronized (SignedInApp.class) {
            user = name + (++accounts);
        }
        {
            long lastSignIn = lastSignIn();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLoginScreen.class);
            intent.putExtra("AUTO_LOGIN_USERNAME", user);
            intent.putExtra("AUTO_LOGIN_PASSWORD", "password");
            ActivityController<AndroidLoginScreen> screen =
                    Robolectric.buildActivity(AndroidLoginScreen.class, intent).create().start().resume();
            awaitLogin(lastSignIn);
            return new SignedInApp(server, user, screen);
        }
    }

    private static long lastSignIn() {
        return Controller.getInstance().getNotifier().getOrDefault("STORE_KEY_LAST_AUTH_TIMESTAMP", Long.class, 0L);
    }

    /** Waits (up to PATIENCE_MS) for the login thread to record a sign-in after the one at lastSignIn. */
    public static void awaitLogin(long lastSignIn) throws InterruptedException {
        await(() -> lastSignIn() > lastSignIn, "sign-in (credentials check pending="
                + Controller.getInstance().getConfiguration().isCredCheckPending() + ")");
    }

    /**
     * Creates the manifest's androidx.startup InitializationProvider, as Android does when the process
     * starts (Robolectric does not), so WorkManager initializes through the app's own manifest entry.
     * A WorkManager left from an earlier test in this JVM is dropped first, so a test sees only the
     * work enqueued during it.
     */
    public static void startWorkManager() {
        try {
            presetSyncUrl();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // The device is online as WorkManager's network constraint reads it (validated internet).
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A new process starts with no WorkManager: drop the one an earlier test of this JVM made.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        try {
            java.lang.reflect.Field defaultInstance =
                    androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
            // androidx.startup also remembers what it initialized in the earlier test.
            java.lang.reflect.Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
            startup.setAccessible(true);
            startup.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                    "com.gallavio.zefiro.androidx-startup");
        } catch (NoClassDefFoundError noTracing) {
            // androidx.startup needs androidx.tracing (requested from the lead); until it is on the
            // class path, do what the provider's WorkManagerInitializer does.
            androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(),
                    new androidx.work.Configuration.Builder().build());
        }
    }

    /**
     * How long a wait for the app's threads lasts at most: what a machine busy with other test runs
     * may need; the waits poll, so they end as soon as what they wait for is there.
     */
    public static final long PATIENCE_MS = 180_000;

    /** Runs the main looper and waits (up to PATIENCE_MS) until done is true. */
    public static void await(java.util.function.BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + PATIENCE_MS;
        while (!done.getAsBoolean()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until every work with the tag has finished (WorkManager runs it on its own threads) and
     * returns their infos. Needs startWorkManager() before the app enqueues the work.
     */
    public static java.util.List<androidx.work.WorkInfo> awaitWork(String tag) throws Exception {
        return awaitWork(tag, 1);
    }

    /** As awaitWork(tag), once at least count works with the tag were enqueued. */
    public static java.util.List<androidx.work.WorkInfo> awaitWork(String tag, int count) throws Exception {
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
        await(() -> {
            try {
                java.util.List<androidx.work.WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
                return infos.size() >= count && infos.stream().allMatch(i -> i.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "work " + tag);
        return workManager.getWorkInfosByTag(tag).get();
    }

    /**
     * Waits for the refresh the app's start enqueues (PeriodicRefreshWork) to have run, so a refresh
     * the test asks for next is not skipped as one already running.
     */
    public static void awaitStartRefresh() throws InterruptedException {
        androidx.work.WorkManager workManager = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
        await(() -> {
            try {
                return Controller.getInstance().getNotifier().getOrDefault("STORE_KEY_BACKGROUND_REFRESH_WORKING", Boolean.class, false)
                        && workManager.getWorkInfosByTag("PeriodicRefreshWork").get().stream()
                                .noneMatch(work -> work.getState() == androidx.work.WorkInfo.State.RUNNING);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "the app start's refresh");
    }

    /**
     * Puts a file into the user's cloud library as another of the user's devices would: its
     * metadata, then its content, over the server's own upload calls. Returns the server's id.
     */
    public String upload(String mediaType, String name, String mime, byte[] content) throws java.io.IOException {
        String reply = call("upload/" + mediaType + "?action=save-metadata", "application/json",
                ("{\"data\":{\"name\":\"" + name + "\",\"contenttype\":\"" + mime + "\",\"size\":" + content.length + "}}")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
        String id = reply.replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
        call("upload/" + mediaType + "?action=save", mime, content, id);
        return id;
    }

    /** What the server answers this user to a SAPI POST with a JSON body, e.g. a delete. */
    public String post(String path, String json) throws java.io.IOException {
        return call(path, "application/json", json.getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
    }

    /** What the server answers this user to a SAPI GET, e.g. get("media/picture?action=get"). */
    public String get(String path) throws java.io.IOException {
        return call(path, null, null, null);
    }

    private String call(String path, String contentType, byte[] body, String itemId) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod(body == null ? "GET" : "POST");
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString((user + ":password").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        if (itemId != null) {
            c.setRequestProperty("x-gallavio-id", itemId);
            c.setRequestProperty("x-gallavio-file-size", String.valueOf(body.length));
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", contentType);
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public Controller controller() {
        return Controller.getInstance();
    }

    /**
     * Puts the user on the premium plan, which only a test's own call does (the stand-in takes no
     * payment), and has the app ask for the user's features again (its repository's refresh, as
     * FeatureActivatorImpl does once a feature is activated).
     */
    public void onPremiumPlan() {
        server.putOnPremiumPlan(user);
        com.gallavio.dal.userfeature.UserFeatureRepository.create().refresh();
    }

    /** The server stays up for the next test of the JVM. */
    @Override
    public void close() {
    }

    /** The given columns of every row of a local table, space-separated, one string a row. */
    public static java.util.List<String> rows(com.gallavio.client.storage.Table table, String... columns) throws Exception {
        java.util.List<String> rows = new java.util.ArrayList<>();
        table.open();
        com.gallavio.client.storage.RecordCursor cursor = table.selectAll();
        while (cursor.hasMoreElements()) {
            com.gallavio.client.storage.StorageRecord record = cursor.nextElement();
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                row.append(row.length() > 0 ? " " : "").append(record.getValue(record.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        cursor.close();
        table.close();
        return rows;
    }
}
