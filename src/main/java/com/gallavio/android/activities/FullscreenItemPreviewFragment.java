/*
 * Same item preview, but the image view allows zooming.
 */
package com.gallavio.android.activities;

public class FullscreenItemPreviewFragment extends CollectionItemPreviewFragment {

    @Override
    public boolean isZoomable() {
        return true;
    }

}
