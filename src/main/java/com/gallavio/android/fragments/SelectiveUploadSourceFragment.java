/*
 * File browser for picking files to upload, backed by a SelectiveUploadViewController. It adds
 * source and action-mode menus, and on each menu preparation shows only the actions that fit the
 * controller's current selection. It also exposes the controller as the transfer presenter.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.android.controller.FileBrowserViewController;
import com.gallavio.android.controller.SelectiveUploadViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TransferJobControl;
import com.gallavio.zefiro.R;

import ui.ProfileScreen;

public class SelectiveUploadSourceFragment extends FileBrowserFragment implements ProfileScreen {

    public SelectiveUploadSourceFragment() {
    }

    /**
     * The cast holds because createController always returns a SelectiveUploadViewController.
     */
    @Override
    public TransferJobControl getPresenter(){
        return (SelectiveUploadViewController) getController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_selectiveupload_source, menu);
        inflater.inflate(R.menu.menu_selectiveupload_source_actionmode, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Select-all is shown when there are items and some are unselected, select-none when there
        // are items and all are selected, and upload when at least one file is selected. For
        // example, with three files and one selected, select-all and upload are shown and
        // select-none is hidden.
        SelectiveUploadViewController vc = (SelectiveUploadViewController) getController();
        MenuItem menuItem = menu.findItem(R.id.menuid_multiselect_selectall);
        if(menuItem != null) {
            menuItem.setVisible(vc.hasItems() && vc.hasUnselectedFiles());
        }
        menuItem = menu.findItem(R.id.menuid_multiselect_selectnone);
        if(menuItem != null) {
            menuItem.setVisible(vc.hasItems() && !vc.hasUnselectedFiles());
        }
        menuItem = menu.findItem(R.id.menuid_selectiveupload_upload);
        if(menuItem != null) {
            menuItem.setVisible(vc.getSelectedCount() != 0);
        }
    }

    @Override
    protected FileBrowserViewController createController(Controller commonController) {
        return new SelectiveUploadViewController(this, commonController);
    }

}
