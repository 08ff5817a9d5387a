// Stand-in for the IMG.LY SDK's ViewIds (outside code): ids of the editor's own views.
package ly.img.android;

import com.gallavio.zefiro.R;

public final class ViewIds {

    public static final int EDITOR_VIEW = R.id.imgly_editor_view;

    private ViewIds() {
    }
}
