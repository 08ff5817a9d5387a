// Stand-in for the resource ids of the IMG.LY SDK's transform tool (outside code): its panel layout,
// the ids of the views it looks up and the icons of its two buttons, as resources of this app
// (res/layout/peui6_transform_panel.xml, res/drawable/peui6_transform_*.xml).
package ly.img.android.pesdk.ui.panels;

import com.gallavio.zefiro.R;

public final class PanelResources {
    private PanelResources() {
    }

    public static final class CropTypes {
        private CropTypes() {
        }

        public static final int transformPanel = R.layout.peui6_transform_panel;
    }

    public static final class Ids {
        private Ids() {
        }

        public static final int slider = R.id.peui6_transform_slider;
        public static final int aspectList = R.id.peui6_transform_aspect_list;
        public static final int startButton = R.id.peui6_transform_start;
        public static final int endButton = R.id.peui6_transform_end;
    }

    public static final class Drawables {
        private Drawables() {
        }

        public static final int startIcon = R.drawable.peui6_transform_rotate;
        public static final int endIcon = R.drawable.peui6_transform_flip;
    }
}
