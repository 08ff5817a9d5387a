package cleanup;

import android.app.Activity;

import app.editor.EditorConfig;
import app.editor.EditorTool;

import com.altarel.IMP.eventtracker.BroadcastEvent;
import com.altarel.IMP.eventtracker.EventTracker;

import app.tracking.EditTracker;

/**
 * Run when an editor activity is destroyed: releases the editor's plugin tools and drops the
 * session's usage event; or when the collage editor closes: reports the session's edits.
 */
public class ActivityCleaner {

    public void clean(Activity activity, BroadcastEvent event, EditorConfig config) {
        for (EditorTool tool : EditorConfig.getPluginTools()) {
            tool.release();
        }
        event.getExtras().clear();
    }

    /** Records the collage editor session's edits with the event tracker. */
    public void report(Activity activity, EditTracker tracker) {
        EventTracker.getInstance().record(tracker);
    }
}
