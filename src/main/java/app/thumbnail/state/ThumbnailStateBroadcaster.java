/*
 * Fans each state setter out to every ThumbnailStateView it has created, so one call updates all
 * layers together. Layers are added by createLayer, which builds a FullStatesLayer on the given
 * activity and keeps it for the life of the broadcaster; no method removes one. Setters called
 * before any layer exists do nothing, and a layer created later does not get earlier values, so
 * those must be set again.
 */
package app.thumbnail.state;

import android.app.Activity;

import com.gallavio.android.widget.statelayer.FullStatesLayer;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailStateBroadcaster implements ThumbnailStateListener {
    /**
     * Grows with each createLayer call and is never cleared.
     */
    private final List<ThumbnailStateView> layers = new ArrayList<>();

    @Override
    public void setSyncing(boolean newState) {
        for (ThumbnailStateView layer : layers) {
            layer.setSyncing(newState);
        }
    }

    @Override
    public void setPaused(boolean newState) {
        for (ThumbnailStateView layer : layers) {
            layer.setPaused(newState);
        }
    }

    /**
     * The new layer is only recorded here; it is not attached to any view hierarchy.
     */
    public ThumbnailStateView createLayer(Activity ctx) {
        ThumbnailStateView result = new FullStatesLayer(ctx);
        layers.add(result);
        return result;
    }

    public void setDropbox(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setIsDropbox(value);
        }
    }

    @Override
    public void clearStates() {
        for (ThumbnailStateView layer : layers) {
            layer.clearStates();
        }
    }

    public void setFacebook(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setIsFacebook(value);
        }
    }

    public void setInstagram(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setIsInstagram(value);
        }
    }

    public void setItemOverMaxSize(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setItemOverMaxSize(value);
        }
    }

    public void setOngoing(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setOngoing(value);
        }
    }

    public void setOverQuota(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setOverQuota(value);
        }
    }

    public void setToDownload(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setToDownload(value);
        }
    }

    public void setToUpload(boolean value) {
        for (ThumbnailStateView layer : layers) {
            layer.setToUpload(value);
        }
    }

    /**
     * Each layer applies the visibility on the UI thread through its own setVisibility override.
     */
    public void setLayersVisibility(int value) {
        for (ThumbnailStateView layer : layers) {
            layer.setVisibility(value);
        }
    }
}
