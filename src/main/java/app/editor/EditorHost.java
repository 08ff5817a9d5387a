package app.editor;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.eventtracker.BroadcastEvent;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

/**
 * The activity that hosts the photo editor's fragments: it holds the picture being edited and
 * takes the edits' results.
 */
public interface EditorHost {

    Bitmap getBitmap();

    BroadcastEvent getBroadcastEvent();

    ExifInterface getExif();

    String getName();

    PhotoEditorOptions getOptions();

    /** Runs on the UI thread. */
    void postOnUI(Runnable runnable);

    void onEditOption(BaseEditorFragment editor);

    void onEditResult(Bitmap result, Exception error);

    void onEditResultCancel();

    void onComplete(String path);
}
