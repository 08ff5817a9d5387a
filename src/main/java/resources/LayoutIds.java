package resources;

import com.gallavio.zefiro.R;

/**
 * Layouts of the photo editor screen.
 */
public final class LayoutIds {
    private LayoutIds() {
    }

    public static final int editorLayout = R.layout.pe4_editor_activity;
}
