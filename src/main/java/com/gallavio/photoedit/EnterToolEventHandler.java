/*
 * Connects the editor's UiStateMenu.ENTER_TOOL event to CustomEventTracker.trackToolOpened,
 * passing it U0(UiStateMenu.class). It names that one event as its trigger and returns an empty
 * list from i(). When a tracker is added and c already holds the ENTER_TOOL name, add calls the
 * tracker at once instead of waiting for the event.
 */
package com.gallavio.photoedit;

import androidx.annotation.NonNull;

import ly.img.android.events.$EventCall_UiStateMenu_ENTER_TOOL;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/**
 * This event handler is listening on the opening of tools in the editor to track the open tool
 */
@Deprecated
public class EnterToolEventHandler extends ly.img.android.pesdk.backend.model.state.manager.a_2 implements $EventCall_UiStateMenu_ENTER_TOOL.Synchrony<CustomEventTracker> {
    /**
     * The single event name handed back by e().
     */
    private static final String[] triggerEvents = new String[]{
            "UiStateMenu.ENTER_TOOL"
    };
    private static final String[] noEvents = new String[]{};

    @Override
    public void a(@NonNull CustomEventTracker stateHandler) {
        stateHandler.trackToolOpened(U0(UiStateMenu.class));
    }

    @Override
    public synchronized void add(Object object) {
        CustomEventTracker stateHandler = (CustomEventTracker) object;
        // super.add runs before the check, so the tracker goes to the base handler whether or not
        // the immediate call below happens.
        super.add(stateHandler);
        // This makes the same call as a(), but right away.
        if(c.contains("UiStateMenu.ENTER_TOOL")) {
            stateHandler.trackToolOpened(U0(UiStateMenu.class));
        }
    }

    @Override
    public String[] e() {
        return triggerEvents;
    }

    @Override
    public String[] i() {
        return noEvents;
    }
}
