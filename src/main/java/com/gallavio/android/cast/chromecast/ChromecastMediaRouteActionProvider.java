/*
 * Supplies the toolbar's cast menu item with a TintedMediaRouteButton in place of the library's
 * default route button.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

import app.cast.TintedMediaRouteButton;

/**
 * ChromecastMediaRouteActionProvider provides the custom media route button shown in the toolbar.
 */
public class ChromecastMediaRouteActionProvider extends MediaRouteActionProvider {

    public ChromecastMediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        // Called by the library when it needs the button; the button is built from the provider's
        // context.
        return new TintedMediaRouteButton(getContext());
    }
}
