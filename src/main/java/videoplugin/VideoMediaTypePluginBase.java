/*
 * Fixes the video media type's identifiers, label and accepted file extensions by overriding
 * MediaTypePluginBase, and supplies a new open-item controller and a video cover thumbnail for a
 * screen.
 */
package videoplugin;

import android.app.Activity;

import app.screen.ScreenView;

import com.gallavio.android.mediatype.video.VideoThumbnail;
import com.gallavio.client.controller.OpenItemController;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.ui.view.ThumbnailView;

import pictureplugin.MediaTypePluginBase;

/**
 * Video media type: uploadable and playable, not zoomable.
 */
public abstract class VideoMediaTypePluginBase extends MediaTypePluginBase {

    /**
     * Extensions are lower-case and written without the leading dot.
     */
    private static final String[] videoExtensions = new String[] {
            "mp4", "3gp", "3gpp", "m4v", "mov", "avi", "mkv", "wmv", "flv" };

    @Override
    public String getMediaType() {
        return "video";
    }

    @Override
    public String getTypeLabel() {
        return "videos";
    }

    @Override
    public boolean isTransferable() {
        return false;
    }

    @Override
    public String[] getSupportedExtensions() {
        return videoExtensions;
    }

    @Override
    public OpenItemScreenController getSourceConfig() {
        return new OpenItemController();
    }

    @Override
    public ThumbnailView createCollaborativeCoverThumbnail(ScreenView screen) {
        // The screen is cast to Activity, so only a ScreenView that is an Activity works here; any
        // other throws ClassCastException.
        return new VideoThumbnail((Activity) screen);
    }
}
