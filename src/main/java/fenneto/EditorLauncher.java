package fenneto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.photoeditor.CustomPackagesInteractor;

/**
 * Starts a photo editor for one picture and reads back the path of the edited copy.
 */
public interface EditorLauncher {

    void launch(Uri input, Fragment fragment, Context context, CustomPackagesInteractor customPackagesInteractor);

    boolean isAvailable();

    /**
     * @return the path of the edited picture in the editor's result, or null when there is none
     */
    @Nullable
    String handleResult(Intent data, Context context);
}
