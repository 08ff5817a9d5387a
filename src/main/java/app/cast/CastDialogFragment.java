/*
 * Dialog fragment that builds a CastDialog with volume control enabled. It keeps a reference so
 * the dialog can be hidden and shown again around configuration changes.
 */
package app.cast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class CastDialogFragment extends MediaRouteControllerDialogFragment {
    private CastDialog dialog;

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        dialog = new CastDialog(context);
        dialog.setVolumeControlEnabled(true);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Needs onCreateControllerDialog to have run already; until then dialog is null.
        dialog.hide();
        super.onConfigurationChanged(newConfig);
        dialog.show();
    }
}
