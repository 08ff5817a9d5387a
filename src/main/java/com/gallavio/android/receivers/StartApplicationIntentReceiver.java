/*
 * Starts the app's startup activity flow whenever this receiver gets a broadcast, in a new task
 * because a receiver has no activity of its own. The nested builder makes intents aimed at this
 * receiver and can carry a widget id in their extras; onReceive copies all incoming extras onto
 * the startup intent, so the id reaches the launched screen.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.ui.startupflow.StartupIntentFactory;
import app.ui.IntentBuilder;

import app.wiring.AppFactory;

public class StartApplicationIntentReceiver extends BroadcastReceiver {

    public static WidgetIntentBuilder createIntentBuilder() {
        return new WidgetIntentBuilder(StartApplicationIntentReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StartupIntentFactory intentBuilder = AppFactory.createStartupFlow(true, context.getApplicationContext());
        intentBuilder.setClearTaskFlag(false);

        Intent startApp = intentBuilder.apply(context.getApplicationContext());
        // Copies every extra from the broadcast, including EXTRA_WIDGET_ID when the builder set
        // it.
        startApp.putExtras(intent);
        // We are not in an activity here so we need to add this flag
        startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startApp);
    }

    public static class WidgetIntentBuilder extends IntentBuilder {

        protected WidgetIntentBuilder(Class activityClass) {
            super(activityClass);
        }

        public WidgetIntentBuilder withWidgetId(MainScreenController.WidgetId widgetId) {
            // The id travels as a Serializable extra; the same builder instance is returned for
            // chaining.
            extras.putSerializable("EXTRA_WIDGET_ID", widgetId);
            return this;
        }
    }
}
