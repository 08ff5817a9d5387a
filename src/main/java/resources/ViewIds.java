package resources;

import com.gallavio.zefiro.R;

/**
 * Views of the photo editor screen.
 */
public final class ViewIds {
    private ViewIds() {
    }

    public static final int anchorView = R.id.pe4_editor_anchor;
}
