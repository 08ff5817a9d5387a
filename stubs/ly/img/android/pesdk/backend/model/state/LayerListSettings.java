// Stand-in for the IMG.LY SDK's LayerListSettings (outside code): the ordered layer settings of an
// editor session, the selected layer and the background colour; the list is locked while it is walked.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerBase;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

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
    public abstract static class LayerSettings extends AbsLayerSettings {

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
        public String getLayerToolId() {
            return null;
        }

        public boolean isUiEnabled() {
            return true;
        }

        public Integer getDefaultPriority() {
            return 0;
        }

        /**
         * @return the priority of the layer in the list, or null for the default one
         */
        public Integer getLayerPriority() {
            return getDefaultPriority();
        }

        /**
         * @return the title of the layer, or null
         */
        public Integer getTitleResource() {
            return null;
        }

        public boolean isPreviewable() {
            return false;
        }

        public boolean isLayerEnabled() {
            return true;
        }

        public float getLayerAlpha() {
            return 1F;
        }

        /**
         * Called when the settings are bound to a session's state handler.
         */
        protected void onBind(StateHandler stateHandler) {
        }

        @Override
        protected void onStateHandlerAttached(StateHandler stateHandler) {
            super.onStateHandlerAttached(stateHandler);
            attachStateHandler(stateHandler);
        }

        /**
         * Binds the settings to the session's state handler they were attached to.
         */
        protected void attachStateHandler(StateHandler stateHandler) {
            onBind(stateHandler);
        }

        /**
         * Called by a layer's attachStateHandler once it is bound; nothing more to do here.
         */
        protected void onStateHandlerAttached() {
        }

        /**
         * @return the scale a new layer of these settings starts with
         */
        public float getDefaultScale() {
            return 1F;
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
