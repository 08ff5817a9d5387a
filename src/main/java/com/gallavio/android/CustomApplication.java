/*
 * Sets up process-wide services when the app starts. onCreate first loads the native image
 * library, forces light mode and sets the default locale from resources. It then runs app setup,
 * registers the customization config and starts the platform environment with its SQLite name,
 * then Montage, optional custom fonts and StrictMode, the RxJava error handler and a sync restart
 * action. AppsFlyer, Swrve and Adjust start only when the customization supplies their keys, and
 * super.onCreate runs last. Failures in the native library, locale, Montage and Swrve steps are
 * logged or reported, and startup continues.
 */
package com.gallavio.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import app.config.AppConstants;
import app.montage.MontagePlayer;
import app.platform.PlatformEnvironmentProvider;
import app.sync.config.SyncRegistry;
import app.wiring.AppFactory;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.rx.RxErrorHandler;
import com.gallavio.zefiro.R;
import com.swrve.sdk.SwrveNotificationConfig;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.config.SwrveStack;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Locale;
import java.util.Map;

import common.Optional;

public class CustomApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        try {
            System.loadLibrary("NativeImageProcessor");
        } catch (Throwable ex) {
            // A missing native library is reported as non-fatal and startup goes on without it.
            NonFatalError.of("CustomApplication", "init").report(ex);
        }
        // Forces light mode for every activity, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Runs before the other setup, so later code that reads Locale.getDefault, such as
        // AndroidLocalization's formatters, sees the resource locale.
        setDefaultLocale();
        Context context = getApplicationContext();
        AppSetup.Companion.initialize(context);
        AndroidCustomization customization = new AndroidCustomization(context);
        // Registers the customization with AppFactory; the key-gated SDK setups below read their
        // keys from this same object.
        setCustomization(customization);
        AppInitializer.preInit(context);
        initPlatformEnvironment(context);
        try {
            MontagePlayer.initSdk(context, AppConstants.publicKey);
        } catch (Exception ex) {
            Log.error("CustomApplication", () -> montageErrorMessage(), ex);
        }
        if (useCustomFont()) {
            initCalligraphy();
        }
        if (useStrictMode()) {
            enableStrictMode();
        }
        initRxErrorHandler();
        // A sync restart re-enters AppInitializer.getInstance.
        SyncRegistry.setRestartAction(AppInitializer::getInstance);
        initAppsFlyer(context, customization);
        initSwrve(context, customization);
        initAdjust(customization);
        super.onCreate();
    }

    private void setDefaultLocale() {
        try {
            String language = getApplicationContext().getString(R.string.locale_language);
            String country = getApplicationContext().getString(R.string.locale_country);
            Locale localized = new Locale(language, country);
            // Locale.setDefault changes the default for the whole process; if reading the
            // resources fails, the device locale stays.
            Locale.setDefault(localized);
        } catch (Throwable ex) {
            Log.error("CustomApplication", () -> localeErrorMessage(), ex);
        }
    }

    private void initCalligraphy() {
        CalligraphyConfig config = new CalligraphyConfig.Builder()
            .setDefaultFontPath("customFont.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build();
        // Installs a global ViewPump interceptor that applies customFont.ttf by default and
        // honours the fontPath attribute on views.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(config)).build());
    }

    private void initRxErrorHandler() {
        // Undelivered RxJava errors go to RxErrorHandler instead of RxJava's default, which passes
        // them to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(new RxErrorHandler());
    }

    private static void enableStrictMode() {
        // The Handler binds to the calling thread's looper, the main thread during onCreate, and
        // postAtFrontOfQueue runs the policy before other queued messages, so the thread policy
        // applies to the main thread.
        new Handler().postAtFrontOfQueue(() -> applyStrictModePolicy());
    }

    private static void applyStrictModePolicy() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectAll()
            .penaltyLog()
            .build());
        // Both policies only log, so violations never crash the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
            .detectActivityLeaks()
            .detectLeakedSqlLiteObjects()
            .detectLeakedClosableObjects()
            .penaltyLog()
            .build());
    }

    private Optional<SwrveStack> getSwrveStack(String stackName) {
        // Only the exact lowercase names match; "EU", null or any other value gives an empty
        // Optional, and Swrve then stays uninitialized.
        if ("eu".equals(stackName)) {
            return Optional.of(SwrveStack.EU);
        } else if ("us".equals(stackName)) {
            return Optional.of(SwrveStack.US);
        } else {
            return Optional.empty();
        }
    }

    public void setCustomization(Customization customization) {
        AppFactory.createCustomizationConfig(customization);
    }

    private void initPlatformEnvironment(Context context) {
        AndroidCustomization customization =
                new AndroidCustomization(context);
        String databaseName = customization.getSqliteDbName();
        PlatformEnvironmentImpl platformEnvironment =
                (PlatformEnvironmentImpl) PlatformEnvironmentProvider
                                .getPlatformEnvironment();
        // The provider's environment is cast to PlatformEnvironmentImpl to reach init, which gets
        // the context and the customized SQLite file name.
        platformEnvironment.init(context, databaseName);
    }

    private void initAdjust(Customization customization) {
        // The Adjust key is read from getAdjustAppToken. A null or empty value skips Adjust
        // entirely, including the lifecycle callbacks.
        String key = customization.getAdjustAppToken();
        if (StringUtils.isNotNullNorEmpty(key)) {
            Log.info("CustomApplication", () -> adjustInitMessage());
            AdjustConfig config = new AdjustConfig(this, key ,
                    AdjustConfig.ENVIRONMENT_PRODUCTION);
            // Adjust runs in its production environment but with debug-level SDK logging.
            config.setLogLevel(LogLevel.DEBUG);
            Adjust.onCreate(config);
            // Only the pause and resume callbacks act, forwarding to Adjust for every activity.
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity arg0, Bundle arg1) {}
                @Override
                public void onActivityDestroyed(Activity arg0) {}
                @Override
                public void onActivityPaused(Activity arg0) {
                    Adjust.onPause();
                }
                @Override
                public void onActivityResumed(Activity arg0) {
                    Adjust.onResume();
                }
                @Override
                public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {}
                @Override
                public void onActivityStarted(Activity arg0) {}
                @Override
                public void onActivityStopped(Activity arg0) {}
            });
        }
    }

    private void initAppsFlyer(Context context, Customization customization) {
        // The AppsFlyer key is read from getAppsFlyerSdkKey. A null or empty value skips AppsFlyer.
        String key = customization.getAppsFlyerSdkKey();
        if (StringUtils.isNotNullNorEmpty(key)) {
            Log.info("CustomApplication", () -> appsFlyerInitMessage());
            AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataFail(String data) {
                    Log.info("CustomApplication", () -> conversionFailMessage(data));
                }

                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                    Log.info("CustomApplication", () -> conversionSuccessMessage(map));
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    Log.info("CustomApplication", () -> appOpenMessage(map));
                }

                @Override
                public void onAttributionFailure(String data) {
                    Log.info("CustomApplication", () -> attributionFailureMessage(data));
                }
            };
            // init takes the key and a listener whose callbacks only log; startTracking then
            // begins tracking for this application.
            AppsFlyerLib.getInstance().init(key, listener, context);
            AppsFlyerLib.getInstance().startTracking(this);
            Log.info("CustomApplication", () -> appsFlyerSuccessMessage());
            // Debug logging is switched on only after tracking has started.
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
    }

    private void initSwrve(Context context, Customization customization) {
        try {
            // A null or empty id gives an empty Optional; a non-numeric id makes parseInt throw
            // NumberFormatException, an IllegalArgumentException caught below, so Swrve is skipped
            // with an error log.
            Optional<Integer> appId = Optional.ofNullable(customization.getSwrveAppId())
                    .flatMap(s -> optionalSwrveAppId(s))
                    .map(Integer::parseInt);
            Optional<String> apiKey = Optional.ofNullable(customization.getSwrveApiKey())
                    .flatMap(s -> optionalSwrveApiKey(s));
            Optional<SwrveStack> stack = getSwrveStack(customization.getSwrveStackName());
            // Swrve starts only when all three values are present; e.g. an id and key with stack
            // "asia" give only the warning below, and no values at all leave Swrve off without any
            // log.
            boolean swrveCompleteConfig = appId.isPresent() &&
                    apiKey.isPresent() &&
                    stack.isPresent();
            boolean swrveIncompleteConfig = appId.isPresent() ||
                    apiKey.isPresent() ||
                    stack.isPresent();
            if (swrveCompleteConfig) {

                // Swrve notifications use the logo for both icons, post to the channel from
                // getNotificationChannel and open AndroidSplashScreen when tapped.
                SwrveNotificationConfig.Builder notificationBuilder =
                        new SwrveNotificationConfig.Builder(
                                R.drawable.ic_logo_notify,
                                R.drawable.ic_logo_notify,
                                getNotificationChannel(context))
                                .activityClass(AndroidSplashScreen.class);

                SwrveConfig config = new SwrveConfig();
                config.setSelectedStack(stack.get());
                config.setNotificationConfig(notificationBuilder.build());
                SwrveSDK.createInstance(this, appId.get(), apiKey.get(), config);
                Log.info("CustomApplication", () -> swrveSuccessMessage());
            }
            if (!swrveCompleteConfig && swrveIncompleteConfig) {
                Log.warn("CustomApplication", () -> swrveIncompleteMessage());
            }
        } catch (IllegalArgumentException e) {
            Log.error("CustomApplication", () -> swrveFailureMessage(), e);
        }
    }

    /**
     * Gets the Firebase notification channel, created if needed, through ChannelIdProvider built
     * with a new AndroidLocalization.
     */
    private NotificationChannel getNotificationChannel(Context context) {
        AndroidLocalization loc = new AndroidLocalization(context);
        ChannelIdProvider channelIdProvider = ChannelIdProvider.create(context, loc);
        NotificationChannel channel = channelIdProvider.getOrCreateChannel(
                ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);
        return channel;
    }

    private boolean useCustomFont() {
        // The flag comes from a boolean resource, so it can be changed without touching code;
        // useStrictMode works the same way.
        return getResources().getBoolean(R.bool.use_custom_font);
    }

    private boolean useStrictMode() {
        return getResources().getBoolean(R.bool.use_strict_mode);
    }

    /**
     * Turns null or empty into an empty Optional so it fits the flatMap chain in initSwrve;
     * optionalSwrveApiKey does the same for the key.
     */
    private static Optional<String> optionalSwrveAppId(String value) {
        if (StringUtils.isNotNullNorEmpty(value)) {
            return Optional.of(value);
        } else {
            return Optional.empty();
        }
    }

    private static Optional<String> optionalSwrveApiKey(String value) {
        if (StringUtils.isNotNullNorEmpty(value)) {
            return Optional.of(value);
        } else {
            return Optional.empty();
        }
    }

    private static String swrveSuccessMessage() {
        return "Swrve correctly initialized.";
    }

    private static String swrveIncompleteMessage() {
        return "Swrve configuration is not complete. Some parameters are missing.";
    }

    private static String swrveFailureMessage() {
        return "Could not initialize the Swrve SDK";
    }

    private static String montageErrorMessage() {
        return "Failed to init montage player ";
    }

    private static String localeErrorMessage() {
        return "Failed to set default locale";
    }

    private static String adjustInitMessage() {
        return "Initializing Adjust ";
    }

    private static String appsFlyerInitMessage() {
        return "Initializing AppsFlyer ";
    }

    private static String conversionFailMessage(String data) {
        return "AppsFlyer onConversionDataFail "+data;
    }

    private static String conversionSuccessMessage(Map<String, Object> map) {
        return "AppsFlyer  onConversionDataSuccess "+map;
    }

    private static String appOpenMessage(Map<String, String> map) {
        return "AppsFlyer onAppOpenAttribution "+map;
    }

    private static String attributionFailureMessage(String data) {
        return "AppsFlyer onAttributionFailure "+data;
    }

    private static String appsFlyerSuccessMessage() {
        return "AppsFlyer correctly initialized.";
    }
}
