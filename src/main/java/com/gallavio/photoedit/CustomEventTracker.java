/*
 * Logs an analytics event when the photo editor opens its frame tool or its sticker selection
 * tool, using the id of the menu state's current tool. The parcel constructor and writeToParcel
 * only delegate to the base EventTracker, so this subclass adds nothing of its own to the parcel.
 */
package com.gallavio.photoedit;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsHolder;

import com.gallavio.analytics.constants.Event;

import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.backend.model.state.manager.EventTracker;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class CustomEventTracker extends EventTracker {
    /**
     * Parcelable needs this creator to rebuild a tracker from a parcel; it goes through the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<CustomEventTracker> CREATOR = new Parcelable.Creator<CustomEventTracker>() {
        public CustomEventTracker createFromParcel(Parcel in) {
            return new CustomEventTracker(in);
        }

        public CustomEventTracker[] newArray(int size) {
            return new CustomEventTracker[size];
        }
    };

    /**
     * Does nothing when the current tool (the top of the menu state's tool stack) is null or matches
     * neither tool id.
     */
    protected void trackToolOpened(@NonNull UiStateMenu ui) {
        final PanelData tool = ui.getToolData();
        if(tool != null) {
            // Ids are compared as exact strings, so a tool with any other id logs nothing.
            if (tool.getId().equals("imgly_tool_frame")) {
                // the user opened the frame tool
                AnalyticsHolder.monitor.logEvent(com.gallavio.analytics.constants.Event.EDIT_PICTURE_OPEN_FRAME);
            } else if (tool.getId().equals("imgly_tool_sticker_selection")) {
                // the user opened the stickers tool
                AnalyticsHolder.monitor.logEvent(com.gallavio.analytics.constants.Event.EDIT_PICTURE_OPEN_STICKER);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    protected CustomEventTracker(Parcel in) {
        super(in);
    }

    public CustomEventTracker() {
        super();
    }
}
