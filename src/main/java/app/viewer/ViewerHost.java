package app.viewer;

import com.altarel.realtimes.PhotoCollageViewer;

import ui.ViewProvider;

/**
 * The screen a photo collage is made from: its context and view, and a collage viewer bound to it.
 */
public interface ViewerHost extends ViewProvider {
    PhotoCollageViewer getViewer();
}
