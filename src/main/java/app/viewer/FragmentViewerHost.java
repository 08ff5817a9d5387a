package app.viewer;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altarel.realtimes.PhotoCollageViewer;

/**
 * A collage made from a fragment, so the viewer's results come back to that fragment.
 */
public class FragmentViewerHost implements ViewerHost {
    private final Fragment fragment;

    public FragmentViewerHost(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Context getContext() {
        return fragment.getContext();
    }

    @Override
    public View getView() {
        return fragment.getView();
    }

    @Override
    public PhotoCollageViewer getViewer() {
        return new PhotoCollageViewer(fragment);
    }
}
