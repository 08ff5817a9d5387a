package com.swrve.sdk;

import android.app.NotificationChannel;

/**
 * Stand-in for the Swrve SDK's push notification settings; it only holds them.
 */
public final class SwrveNotificationConfig {

    /**
     * Unlike the Swrve SDK's class, whose push code reads these settings back through getters,
     * this stub has no getters, so the icons, channel and activity class stored here shape no
     * notification.
     */
    private final int iconDrawableId;
    private final int iconMaterialDrawableId;
    private final NotificationChannel defaultNotificationChannel;
    private final Class<?> activityClass;

    private SwrveNotificationConfig(Builder builder) {
        this.iconDrawableId = builder.iconDrawableId;
        this.iconMaterialDrawableId = builder.iconMaterialDrawableId;
        this.defaultNotificationChannel = builder.defaultNotificationChannel;
        this.activityClass = builder.activityClass;
    }

    public static class Builder {
        private final int iconDrawableId;
        private final int iconMaterialDrawableId;
        private final NotificationChannel defaultNotificationChannel;
        private Class<?> activityClass;

        public Builder(int iconDrawableId, int iconMaterialDrawableId, NotificationChannel defaultNotificationChannel) {
            this.iconDrawableId = iconDrawableId;
            this.iconMaterialDrawableId = iconMaterialDrawableId;
            this.defaultNotificationChannel = defaultNotificationChannel;
        }

        public Builder activityClass(Class<?> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public SwrveNotificationConfig build() {
            return new SwrveNotificationConfig(this);
        }
    }
}
