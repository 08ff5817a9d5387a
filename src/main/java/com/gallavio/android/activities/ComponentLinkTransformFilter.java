package com.gallavio.android.activities;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * Links the matched component phrase to the localized component url.
 */
public class ComponentLinkTransformFilter implements Linkify.TransformFilter {

    private final String url;

    public ComponentLinkTransformFilter(String url) {
        this.url = url;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return this.url;
    }
}
