// Stand-in for the IMG.LY SDK's LayerListSettings (outside code): the ordered layer settings of an
// editor session, the selected layer and the background colour; the list is locked while it is walked.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerBase;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;

public class LayerListSettings extends ImglySettings {

    private final ReentrantLock listLock = new ReentrantLock();
    private final List<LayerSettings> layerSettingsList = new ArrayList<>();
    private LayerSettings selectedLayer;
    /** Red, green, blue and alpha, 0 to 1: opaque black. */
    private final float[] backgroundColor = {0F, 0F, 0F, 1F};

    public LayerListSettings() {
        super();
    }

    public void lock() {
        listLock.lock();
    }

    public void unlock() {
        listLock.unlock();
    }

    public List<LayerSettings> getLayerSettingsList() {
        return layerSettingsList;
    }

    public LayerSettings getSelectedLayer() {
        return selectedLayer;
    }

    public void setSelectedLayer(LayerSettings layer) {
        if (selectedLayer != layer) {
            selectedLayer = layer;
            notifyEvent("LayerListSettings.SELECTED_LAYER");
        }
    }

    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Settings of one layer of the editor (a sticker, text, brush, focus, ...).
     */
    public abstract static class LayerSettings extends ImglySettings {

        private LayerBase layer;

        public LayerSettings() {
            super();
        }

        protected LayerSettings(Parcel parcel) {
            super(parcel);
        }

        /**
         * @return the id of the tool that edits this layer, or null
         */
        public abstract String getLayerToolId();

        public boolean isUiEnabled() {
            return true;
        }

        public Integer getDefaultPriority() {
            return 0;
        }

        protected abstract LayerBase createLayer();

        /**
         * @return the scale of the layer's content against the picture (1 for unscaled layers)
         */
        public float getLayerScale() {
            return 1F;
        }

        /**
         * @return the layer of these settings, created on first use
         */
        public LayerBase getLayer() {
            if (layer == null) {
                layer = createLayer();
            }
            return layer;
        }
    }
}
