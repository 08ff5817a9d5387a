// Stand-in for the IMG.LY SDK's LayerListSettings (outside code): the ordered layer settings of an
// editor session, the selected layer and the background colour; the list is locked while it is walked.
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.layer.base.Layer;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateProvider;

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

    /**
     * Adds the layer at the end of the list, unless it is in the list already.
     */
    public void addLayer(LayerSettings layer) {
        lock();
        try {
            if (layerSettingsList.contains(layer)) {
                return;
            }
            layerSettingsList.add(layer);
        } finally {
            unlock();
        }
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            layer.bindToSession(stateHandler);
        }
        notifyEvent("LayerListSettings.ADD_LAYER");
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
     * A list entry that stands for a settings model of the session (such as the brush) and is
     * resolved through the session's state provider.
     */
    public interface StaticLayerReferance {
        LayerSettings getLayerSettings(StateProvider stateProvider);
    }

    /**
     * Sizes the layers of the list to the picture's rect in the show state.
     */
    public void updateImageRect(EditorShowState showState) {
        android.graphics.Rect rect = showState.getImageRect();
        lock();
        try {
            for (LayerSettings settings : layerSettingsList) {
                settings.getLayer().setSize(rect.width(), rect.height());
            }
        } finally {
            unlock();
        }
    }

    /**
     * Settings of a layer of the editor's UI (drawn over the preview, never exported).
     */
    public abstract static class UILayerState extends LayerSettings {

        public UILayerState() {
            super();
        }

        protected UILayerState(Parcel parcel) {
            super(parcel);
        }

        public abstract Integer getPriority();

        public abstract boolean isAvailable();

        public abstract String getIdentifier();

        /**
         * @return true while the layer of this state is attached to the editor
         */
        public boolean isEnabled() {
            return getLayer().isAttached();
        }

        /**
         * @return true while the layer is shown (the same as enabled)
         */
        public boolean isActive() {
            return isEnabled();
        }
    }

    /**
     * Settings of one layer of the editor (a sticker, text, brush, focus, ...).
     */
    public abstract static class LayerSettings extends AbsLayerSettings {

        private Layer layer;
        /** Held while the layer is swapped for one of another kind. */
        protected final ReentrantLock layerLock = new ReentrantLock();
        private boolean recreateAttached;

        public LayerSettings() {
            super();
        }

        protected LayerSettings(Parcel parcel) {
            super(parcel);
        }

        /**
         * A layer is an edit of the picture: layer settings that name no feature of their own are
         * editable only with a licence, one that holds any feature.
         */
        @Override
        public boolean isFeatureEnabled() {
            for (Feature feature : Feature.values()) {
                if (hasFeature(feature)) {
                    return true;
                }
            }
            return false;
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

        protected abstract Layer createLayer();

        /**
         * @return the scale of the layer's content against the picture (1 for unscaled layers)
         */
        public float getLayerScale() {
            return 1F;
        }

        /**
         * @return the layer of these settings, created on first use
         */
        public Layer getLayer() {
            if (layer == null) {
                layer = createLayer();
            }
            return layer;
        }

        /**
         * Binds the settings to the session of the layer list they were added to; from then on the
         * licence's lock holds for them.
         */
        void bindToSession(StateHandler stateHandler) {
            attach(stateHandler);
            postAttach();
        }

        /**
         * Remembers whether the current layer is attached, before it is released for a new one.
         */
        protected void prepareLayerRecreation() {
            recreateAttached = layer != null && layer.isAttached();
        }

        /**
         * Detaches and drops the current layer; the next getLayer() creates a new one.
         */
        protected void releaseLayer() {
            if (layer != null) {
                layer.detach();
                layer = null;
            }
        }

        /**
         * Creates the new layer and attaches it if the released one was attached.
         */
        protected void finishLayerRecreation() {
            if (recreateAttached) {
                getLayer().attach();
            }
        }
    }
}
