/*
 * Label screen for face labels. It adds the face menu only when the current label's origin is
 * FACE, names the person through LabelActionsHandler's dialog instead of the inherited one, and
 * supplies face-specific texts for the cover picker. When the presenter reports a change through
 * showSettings, each AbstractFullSourceView fragment refreshes its action bar on the UI thread.
 */
package com.gallavio.android.activities;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.zefiro.R;

public class AndroidFaceLabelView extends LabelCoverActivity {

    private void inflateFaceMenu(Menu menu, MenuInflater menuInflater) {
        Label label = getCurrentLabel();
        if (label != null) {
            try {
                // An unrecognised origin raises InvalidOriginException, which is printed and
                // leaves the menu without face entries. A null label adds nothing either.
                if (Labels.Origin.from(label.getOrigin()) == Labels.Origin.FACE) {
                    menuInflater.inflate(R.menu.menu_label_face, menu);
                    setRenameTitle(menu);
                }
            } catch (Labels.Origin.InvalidOriginException e) {
                e.printStackTrace();
            }
        }
    }

    private void setRenameTitle(Menu menu) {
        // Called only right after menu_label_face is inflated, which supplies the rename item. Its
        // title comes from the source manager's messages, not from the localization used for the
        // cover texts.
        MenuItem item = menu.findItem(R.id.menu_label_rename);
        Controller controller = Controller.getInstance();
        item.setTitle(controller.getSourceManager().getMessage("label_view_menu_name_face"));
    }

    @Override
    protected String getCoverDoneMessage() {
        return controller.getLocalization().getMessage("menu_pick_item_from_source_done_for_face_cover");
    }

    @Override
    protected String getCoverPickerTitle() {
        return controller.getLocalization().getMessage("label_view_menu_face_change_cover");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass items are added first, and the face menu is appended after them.
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        inflateFaceMenu(menu, menuInflater);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Name this person: the name-a-person dialog (LabelActionsHandler).
        if (item.getItemId() == R.id.menu_label_rename) {
            // Handled before the superclass, so the rename id never reaches the inherited handler.
            LabelActionsHandler.showRenameDialog(this, currentLabel, sourceConfig);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showSettings() {
        // The presenter calls this, from its refresher's thread, when the person changes (Name this
        // person): the items' grid renews its title ("In <name>") from the person's new name.
        runOnUiThread(() -> {
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                if (page instanceof AbstractFullSourceView) {
                    ((AbstractFullSourceView) page).getPresenter().updateActionBar();
                }
            }
        });
    }

    /**
     * The empty body suppresses the inherited rename dialog; naming goes through
     * onOptionsItemSelected instead.
     */
    @Override
    public void showRenameDialog(Label l) {
        // Face labels show no rename dialog
    }
}
