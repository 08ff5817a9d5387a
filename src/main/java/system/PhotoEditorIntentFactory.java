package system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

import java.io.File;

/**
 * The intent that opens the photo editor on a picture: everything travels in the bundle under
 * PhotoEditor.PHOTO_EDITOR_BUNDLE, which the editor hands back unchanged with its result.
 */
public final class PhotoEditorIntentFactory {

    private PhotoEditorIntentFactory() {
    }

    public static Intent createIntent(Context context, String photoUri, File saveDir, PhotoEditorOptions options,
            String origin) {
        Bundle params = new Bundle();
        params.putParcelable(PhotoEditor.PHOTO_EDITOR_OPTIONS, options);
        params.putString(PhotoEditor.PARAMS_IMAGE_URI_STRING, photoUri);
        params.putSerializable(PhotoEditor.PARAMS_IMAGE_SAVE_DIR, saveDir);
        params.putString(PhotoEditor.PARAMS_ORIGIN, origin);
        return new Intent(context, PhotoEditor.class).putExtra(PhotoEditor.PHOTO_EDITOR_BUNDLE, params);
    }
}
