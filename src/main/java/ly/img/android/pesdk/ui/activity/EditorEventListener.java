/*
 * Routes nine editor events to EditorActivity handlers. Each interface callback below forwards
 * straight to one activity method, while add registers an activity through the superclass and
 * then, for every event name found in c, posts the same handler to the main thread. The event
 * names in SUBSCRIBED_EVENTS and the string checks in add must stay identical, since add matches
 * them by exact text.
 */
package ly.img.android.pesdk.ui.activity;

import ly.img.android.events.$EventCall_EditorSaveSettings_EXPORT_START_IN_BACKGROUND;
import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT;
import ly.img.android.events.$EventCall_LoadState_IMAGE_IS_BROKEN;
import ly.img.android.events.$EventCall_LoadState_SOURCE_IS_UNSUPPORTED;
import ly.img.android.events.$EventCall_UiStateMenu_ACCEPT_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_CANCEL_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_CLOSE_CLICKED;
import ly.img.android.events.$EventCall_UiStateMenu_ENTER_GROUND;
import ly.img.android.events.$EventCall_UiStateMenu_SAVE_CLICKED;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Event listener for the {@link EditorActivity}.
 * Calls the matching handlers of the activity on the main thread.
 */
@Deprecated
public class EditorEventListener extends ly.img.android.pesdk.backend.model.state.manager.a_2 implements
        $EventCall_UiStateMenu_ACCEPT_CLICKED.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_SAVE_CLICKED.MainThread<EditorActivity>,
        $EventCall_LoadState_SOURCE_IS_UNSUPPORTED.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_ENTER_GROUND.MainThread<EditorActivity>,
        $EventCall_EditorSaveSettings_EXPORT_START_IN_BACKGROUND.MainThread<EditorActivity>,
        $EventCall_LoadState_IMAGE_IS_BROKEN.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_CLOSE_CLICKED.MainThread<EditorActivity>,
        $EventCall_EditorShowState_IMAGE_RECT.MainThread<EditorActivity>,
        $EventCall_UiStateMenu_CANCEL_CLICKED.MainThread<EditorActivity> {

    /**
     * One shared zero-length array, returned by e(), so no new array is built per call.
     */
    private static final String[] EMPTY_EVENTS = new String[0];

    /**
     * Holds the same nine strings that add tests with c.contains. Renaming an entry here without
     * changing the matching check in add, or the reverse, makes that handler stop firing from add.
     */
    private static final String[] SUBSCRIBED_EVENTS = {
            "UiStateMenu.ACCEPT_CLICKED",
            "UiStateMenu.SAVE_CLICKED",
            "LoadState.SOURCE_IS_UNSUPPORTED",
            "UiStateMenu.ENTER_GROUND",
            "EditorSaveSettings.EXPORT_START_IN_BACKGROUND",
            "LoadState.IMAGE_IS_BROKEN",
            "UiStateMenu.CLOSE_CLICKED",
            "EditorShowState.IMAGE_RECT",
            "UiStateMenu.CANCEL_CLICKED"
    };

    /**
     * Calls finishEditor, the same action the EXPORT_START_IN_BACKGROUND branch of add posts.
     */
    @Override
    public void w0(EditorActivity editorActivity) {
        editorActivity.finishEditor();
    }

    /**
     * Calls updateMenuTitle, as the IMAGE_RECT branch of add does.
     */
    @Override
    public void g0(EditorActivity editorActivity) {
        editorActivity.updateMenuTitle();
    }

    /**
     * Shows the discard dialog, as does s0. The broken-image and unsupported-source branch of add
     * does the same.
     */
    @Override
    public void I(EditorActivity editorActivity) {
        editorActivity.showDiscardDialog();
    }

    @Override
    public void s0(EditorActivity editorActivity) {
        editorActivity.showDiscardDialog();
    }

    /**
     * Turns menu interaction off, matching the ACCEPT_CLICKED branch of add.
     */
    @Override
    public void A(EditorActivity editorActivity) {
        editorActivity.disableMenuInteraction();
    }

    /**
     * Turns menu interaction back on, matching the CANCEL_CLICKED branch of add.
     */
    @Override
    public void w(EditorActivity editorActivity) {
        editorActivity.enableMenuInteraction();
    }

    /**
     * For each subscribed event contained in the key set, runs the matching handler
     * of the added activity on the main thread.
     */
    @Override
    public synchronized void add(Object cahceObj) {
        // The cast throws ClassCastException for any object that is not an EditorActivity, before
        // super.add registers anything.
        final EditorActivity activity = (EditorActivity) cahceObj;
        super.add(activity);

        // Both load-failure names share one check, so when both are present the discard dialog is
        // posted once, not twice.
        if (c.contains("LoadState.IMAGE_IS_BROKEN") || c.contains("LoadState.SOURCE_IS_UNSUPPORTED")) {

            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.showDiscardDialog();
                }
            });
        }

        if (c.contains("EditorShowState.IMAGE_RECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.updateMenuTitle();
                }
            });
        }

        if (c.contains("UiStateMenu.ENTER_GROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    // U0 is called inside the posted task, so the LayerListSettings it returns is
                    // read on the main thread when the task runs.
                    activity.clearLayerSelection(EditorEventListener.this.U0(LayerListSettings.class));
                }
            });
        }

        // The checks run in a fixed order. When c holds both ACCEPT_CLICKED and CANCEL_CLICKED,
        // the disable task is posted before the enable task.
        if (c.contains("UiStateMenu.ACCEPT_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.disableMenuInteraction();
                }
            });
        }

        if (c.contains("UiStateMenu.CANCEL_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.enableMenuInteraction();
                }
            });
        }

        if (c.contains("UiStateMenu.CLOSE_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.onCloseRequested();
                }
            });
        }

        // This branch and SAVE_CLICKED can both be posted in one call. Then finishEditor is queued
        // ahead of saveAndExport.
        if (c.contains("EditorSaveSettings.EXPORT_START_IN_BACKGROUND")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.finishEditor();
                }
            });
        }

        if (c.contains("UiStateMenu.SAVE_CLICKED")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.a_2() {
                @Override
                public void run() {
                    activity.saveAndExport();
                }
            });
        }
    }

    /**
     * Calls onCloseRequested, as the CLOSE_CLICKED branch of add does. That method finishes at
     * once or shows a dialog, depending on the load settings.
     */
    @Override
    public void z0(EditorActivity editorActivity) {
        editorActivity.onCloseRequested();
    }

    /**
     * Clears the selected layer, matching the ENTER_GROUND branch of add, but runs on the caller's
     * thread.
     */
    @Override
    public void t(EditorActivity editorActivity) {
        editorActivity.clearLayerSelection(U0(LayerListSettings.class));
    }

    /**
     * Starts save and export, matching the SAVE_CLICKED branch of add.
     */
    @Override
    public void u0(EditorActivity editorActivity) {
        editorActivity.saveAndExport();
    }

    @Override
    public String[] e() {
        return EMPTY_EVENTS;
    }

    /**
     * Returns the shared array itself, so callers that change its elements change it for every
     * later call.
     */
    @Override
    public String[] i() {
        return SUBSCRIBED_EVENTS;
    }
}
