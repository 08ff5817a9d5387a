package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

import java.net.URI;
import java.util.Map;
import java.util.Vector;

/**
 * A generic action that simply assigns a value to a global property
 */
public class PropertyAction implements ClientActionDispatcher.ClientActionHandler {
    private Controller.GlobalProperty property;
    private String queryKey;

    /**
     *
     * @param property property whose value should be assigned
     * @param queryKey key in URI query parameters where to find the value
     */
    public PropertyAction(final Controller.GlobalProperty property, final String queryKey) {
        this.property = property;
        this.queryKey = queryKey;
    }

    /**
     * Assigns value to the property corresponding to the query key found
     * in the URI query parameters
     *
     * @param commandUri
     */
    @Override
    public void handle(final URI commandUri) {
        // Only the first value of a repeated key is used. For example, "?screen=a&screen=b" stores
        // "a".
        Map<String, Vector<String>> queryString = StringUtils.getQueryParameters(commandUri.toString());

        Vector<String> values = queryString.get(queryKey);
        String value = values.get(0);

        // A null first value leaves the property unchanged.
        if (value != null) {
            Controller.getGlobalProperties().put(property, value);
        }
    }
}
