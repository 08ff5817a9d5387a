package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the photo editor's tool fragments. The host is the activity the fragment is attached to.
 */
public abstract class BaseEditorFragment extends Fragment {

    protected EditorHost host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (EditorHost) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * The editors bind their own title, cancel and apply views; no view is common to all of them
     * beyond those.
     */
    protected void initCommonViews(View root) {
    }

    /** The host's picture changed (loaded or edited); initial is true while it has no edits. */
    public void updateBitmap(Bitmap bitmap, boolean initial) {
        onBitmapUpdated(bitmap, initial);
    }

    public void onBitmapLoaded(Bitmap bitmap, boolean initial) {
        onBitmapUpdated(bitmap, initial);
    }

    public void onBitmapUpdated(Bitmap bitmap, boolean initial) {
    }
}
