/*
 * Adapts the app's configuration, customization, localization and notification controller to the
 * callback interfaces of the contacts sync component. Each create or get method returns a fresh
 * anonymous implementation or method reference that delegates to the four fields set in the
 * constructor; nothing is cached here. Every setter in the returned SyncSettings calls
 * notifyConfigurationChanged after writing. Static helpers build the sync notification, check the
 * contacts permission and log a user-activity analytics event.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.analytics.AnalyticsHolder;
import app.permissions.Permissions;
import app.sync.config.AccountProvider;
import app.sync.config.AccountSettings;
import app.sync.config.SyncStartListener;
import app.sync.config.PermissionMissingListener;
import app.sync.config.OnOffSwitch;
import app.sync.config.NotificationFactory;
import app.sync.config.SyncAvailabilityChecker;
import app.sync.config.SyncSettings;
import app.wiring.AppFactory;
import messages.MessageLookup;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.contacts.sync.ContactsSyncConfig;
import com.gallavio.contacts.syncml.spds.SyncMlDeviceInfo;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.sapi.network.interceptor.InterceptorSwitch;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import devinf.DevInf;

public class ContactsSyncBridge {

    private final NotificationController controller;
    private final AndroidConfiguration configuration;
    /**
     * Customization values: native address book types, sync interval, feature switches and the
     * default for the contacts-enabled flag.
     */
    private final AndroidCustomization sourceSettings;
    private final AndroidLocalization localization;

    public ContactsSyncBridge(
            AndroidCustomization sourceSettings,
            AndroidConfiguration configuration,
            AndroidLocalization localization,
            NotificationController controller) {
        this.sourceSettings = sourceSettings;
        this.configuration = configuration;
        this.localization = localization;
        this.controller = controller;
    }

    private static void reportUserActivity() {
        AnalyticsHolder.monitor.logEvent(Event.USER_ACTIVITY);
    }

    /**
     * Builds a dismissible, minimum-priority notification whose tap opens the startup flow. Title
     * and text come from the localization held by AppInitializer, not from this object's field,
     * because the method is static.
     */
    private static Notification buildSyncNotification(Context context) {
        MessageLookup lookup =
                AppInitializer.getInstanceCompat(context).getLocalization();
        PendingIntent launchIntent;
        try {
            Intent intent =
                    AppFactory.createStartupFlow(true, context)
                            .setClearTaskFlag(false)
                            .apply(context);
            // FLAG_IMMUTABLE exists from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls update a single
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= 23) {
                launchIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
            } else {
                launchIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (Throwable e) {
            // Any Throwable while building the intent leaves the notification without a content
            // intent instead of failing the notification.
            Log.errorLazyWithCause("ContactsSyncGlue", ContactsSyncBridge::getPendingIntentErrorMessage, e);
            launchIntent = null;
        }
        ChannelIdProvider channelIdProvider =
                ChannelIdProvider.create(context, new AndroidLocalization(context));
        String channelId =
                channelIdProvider.getChannelId(
                        ChannelIdProvider.Channel.CONTACTS_SYNC_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder;
        // A null channel id falls back to the builder constructor that takes no channel.
        if (channelId == null) {
            builder = new NotificationCompat.Builder(context);
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
        }
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        return builder.setContentTitle(lookup.getStringByName("app_name"))
                .setContentText(lookup.getStringByName("contacts_sync_notification"))
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setContentIntent(launchIntent)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    private static boolean isSyncPermitted(Context context) {
        return Permissions.PermissionChecker.of(context).hasContactsPermission();
    }

    /**
     * getAccountByName does not look up an existing account. It calls addAccount with the name and
     * no activity, which removes the current account of the type and adds a new one.
     */
    public AccountProvider createAccountHelper() {
        return new AccountProvider() {

            @Override
            public Account getDefaultAccount(Context ctx) {
                return AndroidAccountManager.getAccount(ctx);
            }

            @Override
            public Account getAccountByName(Context context, String accountName) {
                return AndroidAccountManager.addAccount(context, accountName, null);
            }
        };
    }

    /**
     * Reads and writes go to AndroidConfiguration, so values persist in its SharedPreferences.
     */
    public SyncSettings createSyncSettings() {
        return new SyncSettings() {
            @Override
            public byte[] readBytes(String key, byte[] fallback) {
                return configuration.getBytesSetting(key, fallback);
            }

            @Override
            public int getNativeAddressbookAvailable() {
                return configuration.getNativeAddressbookAvailable();
            }

            @Override
            public String getUsername() {
                return configuration.getUsername();
            }

            @Override
            public void setNativeAddressbookAvailable(int value) {
                configuration.setNativeAddressbookAvailable(value);
                configuration.notifyConfigurationChanged();
            }

            @Override
            public boolean isNativeAddressbookSet() {
                return configuration.isNativeAddressbookSet();
            }

            @Override
            public String getAccountType() {
                return configuration.getNativeAddressbookType();
            }

            @Override
            public boolean isForceServerCapsRequest() {
                return configuration.isForceServerCapsRequest();
            }

            @Override
            public String getDeviceId() {
                // generateDeviceId runs on every call rather than using the stored device id. It
                // combines the hardware serial (below API 28) and the Android ID, falls back to
                // "ts" plus the current time when both are missing, and adds the customization
                // prefix.
                return configuration.generateDeviceId();
            }

            @Override
            public String getAccountName() {
                return configuration.getNativeAddressbookName();
            }

            @Override
            public boolean isEnabled() {
                // Uses the same key that setEnabled writes; the customization's isContactsEnabled
                // is the default until a value has been saved.
                return configuration.getBooleanSetting(
                        "SYNC_SOURCE_ENABLED-1", sourceSettings.isContactsEnabled());
            }

            @Override
            public DevInf getServerDevInf() {
                return configuration.getServerDevInf();
            }

            @Override
            public ContactsSyncConfig getSyncConfig() {
                return configuration.createContactsSyncConfig();
            }

            @Override
            public boolean isLoggedIn() {
                // Counted as logged in whenever no credential check is pending.
                return !configuration.isCredCheckPending();
            }

            @Override
            public void setNativeAddressbook(String name, String type) {
                // AndroidConfiguration.setNativeAddressbook already notifies, so this sends a
                // second change notification.
                configuration.setNativeAddressbook(name, type);
                configuration.notifyConfigurationChanged();
            }

            @Override
            public void putBytes(String key, byte[] bytes) {
                configuration.saveBytes(key, bytes);
                configuration.notifyConfigurationChanged();
            }

            @Override
            public void setClientNonce(String clientNonce) {
                configuration.setClientNonce(clientNonce);
                configuration.notifyConfigurationChanged();
            }

            @Override
            public SyncMlDeviceInfo getSyncMlDeviceInfo() {
                return configuration.getDeviceIdStore();
            }

            @Override
            public void setEnabled(boolean enabled) {
                configuration.saveBoolean(
                        "SYNC_SOURCE_ENABLED-1", enabled);
                configuration.notifyConfigurationChanged();
            }
        };
    }

    /**
     * Every value here comes read-only from the customization; nothing is written.
     */
    public AccountSettings createAccountSettings() {
        return new AccountSettings() {
            @Override
            public String[] getNativeAddressbookAccountTypes() {
                return sourceSettings.getNativeAddressBook();
            }

            @Override
            public int getSyncInterval() {
                return sourceSettings.getScheduledSyncPeriod();
            }

            @Override
            public boolean isContactsSyncSupportsDisplayName() {
                return sourceSettings.isContactsSyncSupportsDisplayName();
            }

            @Override
            public boolean isContactsImportEnabled() {
                return sourceSettings.isContactsImportEnabled();
            }

            @Override
            public boolean isWbxmlEnabled() {
                return sourceSettings.isWbxmlEnabled();
            }

            @Override
            public String getSqliteDbName() {
                return sourceSettings.getSqliteDbName();
            }

            @Override
            public boolean isContactsEnabled() {
                return sourceSettings.isContactsEnabled();
            }
        };
    }

    public String getWorkPhoneLabel() {
        return localization.getStringByName("label_work2_phone");
    }

    public SyncStartListener createActivityReporter() {
        return ContactsSyncBridge::reportUserActivity;
    }

    public PermissionMissingListener getPermissionMissingListener() {
        // The permission prompt is delegated to the NotificationController passed to the
        // constructor.
        return controller::showContactsBackupPermission;
    }

    public String getAccountName() {
        return localization.getStringByName("account_name");
    }

    public String getAccountType() {
        return localization.getStringByName("account_type");
    }

    public NotificationFactory createNotificationProvider() {
        return context -> buildSyncNotification(context);
    }

    public SyncAvailabilityChecker createPermissionCheck() {
        return ContactsSyncBridge::isSyncPermitted;
    }

    /**
     * All switches created here toggle the same InterceptorSwitch.instance singleton, so they
     * share one state.
     */
    public OnOffSwitch createInterceptorSwitch() {
        return new OnOffSwitch() {
            @Override
            public void enable() {
                InterceptorSwitch.instance.enable();
            }

            @Override
            public void disable() {
                InterceptorSwitch.instance.disable();
            }
        };
    }

    private static String getPendingIntentErrorMessage() {
        return "Failed to compute pending intent for contacts sync notification";
    }

}
