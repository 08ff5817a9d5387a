/*
 * Reads the first "eventname" query value from the URI and tracks a PROMOTION analytics event with
 * that value under ExtraKey.NAME.
 */
package com.gallavio.client.engine;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.util.StringUtils;

import app.analytics.AnalyticsHolder;
import analytics.monitor.AnalyticsExtras;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * A handler for the com.gallavio.client.engine.ClientAction#PROMOTION action
 *
 */
public class PromotionAction implements ClientActionDispatcher.ClientActionHandler {

    @Override
    public void handle(URI commandUri) {
        Map<String, Vector<String>> queryString = StringUtils.getQueryParameters(commandUri.toString());

        Vector<String> values = queryString.get("eventname");
        // Only the first value is used when "eventname" appears more than once.
        String eventName = values.get(0);

        AnalyticsExtras extras = new AnalyticsExtras();
        extras.putString(ExtraKey.NAME, eventName);
        AnalyticsHolder.monitor.trackEvent(Event.PROMOTION, extras);
    }

}
