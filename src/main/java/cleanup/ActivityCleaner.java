package cleanup;

import android.app.Activity;

import app.editor.EditorConfig;
import app.editor.EditorTool;

import com.altarel.IMP.eventtracker.BroadcastEvent;

/**
 * Run when an editor activity is destroyed: releases the editor's plugin tools and drops the
 * session's usage event.
 */
public class ActivityCleaner {

    public void clean(Activity activity, BroadcastEvent event, EditorConfig config) {
        for (EditorTool tool : EditorConfig.getPluginTools()) {
            tool.release();
        }
        event.getExtras().clear();
    }
}
