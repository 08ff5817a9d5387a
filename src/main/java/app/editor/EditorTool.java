package app.editor;

import android.content.Context;

import java.util.HashMap;

/**
 * A tool of the photo editor's tool bar: its button and the editor fragment it opens.
 */
public interface EditorTool {

    int getIconRes();

    int getTitleRes();

    /** Records that the tool was opened. */
    void trackUsage();

    BaseEditorFragment createFragment();

    boolean isEnabled(Context context);

    String getName();

    HashMap<String, Object> getExtras();

    void release();
}
