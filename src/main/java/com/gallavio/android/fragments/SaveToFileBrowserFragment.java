/*
 * File browser whose controller chooses a save folder for the source plugin id passed in the
 * fragment arguments.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;

import app.family.SaveToFileBrowserController;

import com.gallavio.android.controller.FileBrowserViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class SaveToFileBrowserFragment extends FileBrowserFragment {

    public SaveToFileBrowserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments to be set. Without the plugin id key, only a warning is logged and no
        // folder is selected.
        Bundle b = getArguments();

        if(!b.containsKey("REFRESHABLE_PLUGIN_ID_PARAM")) {
            Log.warn("AndroidSaveToFileBrowserView", "Source plugin id param not found");
            return;
        }

        ((SaveToFileBrowserController) getController())
                .selectSaveFolder(b.getInt("REFRESHABLE_PLUGIN_ID_PARAM"));
    }

    @Override
    protected FileBrowserViewController createController(Controller commonController) {
        return new SaveToFileBrowserController(this, commonController);
    }
}
