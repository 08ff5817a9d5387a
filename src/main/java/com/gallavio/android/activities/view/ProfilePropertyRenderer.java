/*
 * Contract shared by editable and read-only property rows: inflateInto must run first, since the
 * other methods act on the views it creates and getView returns.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;

public interface ProfilePropertyRenderer {
    void inflateInto(ViewGroup targetView);
    void setIconResource(int resId);
    void bindProperty(ProfileProperty profileProperty);
    void setEditable(boolean editable);
    void setValue(String value);
    void setHint(String hint);
    void setIconVisibility(int visibility);
    View getView();
}
