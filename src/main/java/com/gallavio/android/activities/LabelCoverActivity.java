/*
 * Base for screens showing one label's items that let the user pick the label's cover or add items
 * to it. Both actions open AndroidPickItemsFromSource for a result: request code 3 for the cover
 * and 4 for adding items. A code 3 result attaches the picked item to currentLabel through the
 * LabelActionsPresenter; code 123 comes from the Add to album picker. currentLabel is looked up in
 * onCreate and is the label that the set-cover menu item and the cover result act on.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.montage.MontagePlayer;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.client.controller.LabelActionsPresenter;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.functional.SerializableFunction;
import com.gallavio.zefiro.R;

import java.io.Serializable;

public abstract class LabelCoverActivity extends AndroidSourceFilteredView implements LabelActionsView {
    protected Label currentLabel = null;

    @Override
    protected LabelActionsPresenter createPresenter() {
        // The montage player for the host screen serves as the presenter's label callback.
        LabelCallback labelCallback = MontagePlayer.forActivity(getHostScreen());
        return new LabelActionsPresenter(this.controller6, this, this.sourceConfig, this.labelId, labelCallback);
    }

    protected String getCoverDoneMessage() {
        return this.controller6.getSourceManager().getString("menu_pick_item_from_source_done_for_label_cover");
    }

    protected String getCoverPickerTitle() {
        return this.controller6.getSourceManager().getString("label_picker_title_setcover");
    }

    protected LabelActionsPresenter getLabelController() {
        // The cast holds as long as createPresenter returns a LabelActionsPresenter.
        return (LabelActionsPresenter) LabelCoverActivity.super.getPresenter();
    }

    @Override
    public void launchPickItem(Label label2, LaunchPickItemOptions launchPickItemOptions) {
        // The picker opens only when showNoConnectionToast returns true.
        if (showNoConnectionToast()) {
            Intent intent = new Intent(this, AndroidPickItemsFromSource.class);
            intent.putExtra("AndroidPickItemsFromSource_refreshableId", this.sourceConfig.getId());
            // An option that matches neither case leaves request code 0 and adds no configuration
            // extra.
            int resultId = 0;
            switch (launchPickItemOptions) {
                case SETCOVER:
                    String str = getCoverPickerTitle();
                    AndroidPickItemsFromSource.Config config = new AndroidPickItemsFromSource.Config();
                    String coverDoneMessage = getCoverDoneMessage();
                    resultId = 3;
                    config.doneActionMessage = coverDoneMessage;
                    config.isSingleItem = true;
                    // The intersection cast makes the lambda serializable so it can travel inside
                    // the configuration extra; it returns the same title for every page index.
                    config.pageTitleSupplier = (Serializable & SerializableFunction<Integer, String>) (SerializableFunction<Integer, String>) i -> {
                        return str;
                    };
                    // Limits the picker to the items of the label passed in.
                    config.labelFilter = label2.getId();
                    intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config);
                    break;
                case ADDTO:
                    AndroidPickItemsFromSource.Config config1 = new AndroidPickItemsFromSource.Config();
                    config1.doneActionMessage = this.controller6.getSourceManager().getString("menu_pick_item_from_source_done_for_labels");
                    intent.putExtra("AndroidPickItemsFromSourcerequestConfiguration", config1);
                    resultId = 4;
                    break;
            }
            startActivityForResult(intent, resultId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LabelCoverActivity.super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; the cover picker runs in single-item mode, and only the first
        // returned id is attached to currentLabel.
        if (resultCode == -1 && requestCode == 3) {
            this.getLabelController().attachLabel(data.getExtras().getLongArray("AndroidPickItemsFromSource_itemIds")[0], this.currentLabel);
        }
        // The album picker of the selection mode's Add to album (AddToLabelHandler) answers 123:
        // the selection ends and the items go to the album picked or named, as on the main screen.
        if (resultCode == -1 && requestCode == 123) {
            for (Fragment page : getSupportFragmentManager().getFragments()) {
                if (page instanceof AbstractFullSourceView && ((AbstractFullSourceView) page).getPresenter().getDataSource() != null) {
                    ((AbstractFullSourceView) page).getPresenter().getDataSource().finish();
                }
            }
            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                ActivityResultUtils.handleAddItemsResult(data, this, controller);
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                ActivityResultUtils.handleCreateLabelResult(data, this, controller);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        LabelCoverActivity.super.onCreate(savedState);
        // Looked up only after the base onCreate, from the labelId the base class holds; until
        // then currentLabel is null.
        this.currentLabel = this.controller6.getLabels().getLabel(this.labelId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the set-cover item is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.menu_label_setcover) {
            return LabelCoverActivity.super.onOptionsItemSelected(item);
        }
        this.launchPickItem(this.currentLabel, LaunchPickItemOptions.SETCOVER);
        return true;
    }
}
