package com.gallavio.android.activities;

import android.text.util.Linkify;

import java.util.regex.Matcher;

/**
 * Links the matched terms phrase to the localized terms url.
 */
public class TermsLinkTransformFilter implements Linkify.TransformFilter {

    private final String url;

    public TermsLinkTransformFilter(String url) {
        this.url = url;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return this.url;
    }
}
