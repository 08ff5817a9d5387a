/*
 * Lets the user choose a destination label within one source, and returns that choice to the
 * activity that launched this screen. onCreate resolves the source from the launching intent's
 * plugin id and sets the hint text and title. It then adds or reuses the LabelsFragment that lists
 * the labels. A tap on a label comes back through onLabelPicked. The add-label menu action opens a
 * name dialog whose text goes through CreateLabelTask, which validates the name before
 * finishWithNewLabel. Both result paths return RESULT_OK and pass the caller's own params back,
 * and isConnected gates each user action.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import app.platform.ServiceLocator;
import app.screen.LabelListener;
import app.screen.ScreenView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.util.SurrogateCharFilter;
import com.gallavio.zefiro.R;

import java.util.ArrayList;

import messages.MessageLookup;

/**
 * Lets the user pick an existing label of one source or name a new one, and returns the choice to
 * the caller as an activity result. The labels fragment reports a picked label through
 * onLabelPicked.
 */
public class AndroidLabelPickerScreen extends ScreenBasicFragmentActivity
implements LabelListener {

    private static final String TAG_LOG = "AndroidLabelPickerScreen";

    private AbstractSource labelSource;
    private ScreenView pickerListener;
    private LabelsFragment labelsFragment;
    private MessageLookup localizer;
    private TextView hintView;
    private AndroidDisplayManager dialogHelper;
    private String defaultAlbumName;

    /**
     * Hides the hint when no source was resolved. Otherwise it picks a source-specific text, and
     * any other source name keeps whatever text and visibility the layout gives.
     */
    private void updateHintText() {
        if (labelSource == null) {
            hintView.setVisibility(View.GONE);
            return;
        }
        switch (labelSource.getName()) {
            case "gallery":
                hintView.setText(R.string.select_album_hint);
                break;
            case "docs":
                hintView.setText(R.string.select_set_hint);
                break;
            case "music":
                hintView.setText(R.string.select_playlist_hint);
                break;
        }
    }

    /**
     * run() is called directly rather than posted or started on a thread, so validation and the
     * finishing of the screen happen synchronously on the caller's thread.
     */
    private void createLabel(String labelName) {
        CreateLabelTask task = new CreateLabelTask(labelName, this);
        task.run();
    }

    /**
     * Returns the new name under RESULT_CREATE_NEW_LABEL and echoes the caller's own params. A
     * param is copied only when the launching intent carried it, so absent params stay absent
     * rather than defaulted. Keep this in step with onLabelPicked.
     */
    private void finishWithNewLabel(String labelName) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RESULT_CREATE_NEW_LABEL", labelName);

        // getIntent() returns the intent that launched this screen, so the params the caller sent
        // are read back from it.
        Intent resultParams = getIntent();
        if (resultParams.hasExtra("PARAM_ITEMS_TO_ADD")) {
            ArrayList<String> itemsToAddIds = resultParams.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
            resultIntent.putStringArrayListExtra("PARAM_ITEMS_TO_ADD", itemsToAddIds);
        }
        if (resultParams.hasExtra("PARAM_BWS_FORCED")) {
            boolean bwsForced = resultParams.getBooleanExtra("PARAM_BWS_FORCED", false);
            resultIntent.putExtra("PARAM_BWS_FORCED", bwsForced);
        }
        if (resultParams.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            // The 0 default is reached only if the extra is present but not stored as an int,
            // because hasExtra has already ruled out absence.
            int itemsToAspectId =
                    resultParams.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
            resultIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", itemsToAspectId);
        }

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void showAddLabelDialog() {
        // When isConnected reports false, no dialog opens and nothing else happens.
        if (!isConnected()) {
            return;
        }

        // The dialog is pre-filled with defaultAlbumName, which is empty unless the caller
        // supplied one. The text confirmed with OK is handed to createLabel, and cancel has no
        // callback, so cancelling just closes the dialog.
        ServiceLocator.getDialogManager().showFilteredEditTextDialog(this,
                localizer.getPairMessage("add_to_label_picker_add_label_dialog_title", labelSource.getName()),
                defaultAlbumName, false, localizer.getMessage("dialog_ok"), this::createLabel,
                localizer.getMessage("dialog_cancel"), null, new InputFilter[]{SurrogateCharFilter.surrogateFilter});
    }

    /**
     * Builds the fragment arguments: the plugin id, the DEFAULT origin only, joined collaborative
     * labels included, picker mode and a provider without menus.
     */
    private void showLabelsFragment(int pluginId) {

        Bundle bundle = new Bundle();
        bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", pluginId);
        bundle.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.DEFAULT.toString()});
        bundle.putBoolean("EXTRA_LABELS_INCLUDE_JOINED_COLLABORATIVE",true);
        bundle.putBoolean("EXTRA_IS_LABEL_PICKER",true);
        bundle.putString("EXTRA_LABELS_PROVIDER_TYPE", "PROVIDER_LABELS_LIST_NO_MENU");

        // getExtras() is assumed non-null here; the excluded id is forwarded only when the caller
        // set it.
        if (this.getIntent().getExtras().containsKey("EXTRA_EXCLUDED_LABEL_ID")) {
            bundle.putLong("EXTRA_EXCLUDED_LABEL_ID", this.getIntent().getExtras().getLong("EXTRA_EXCLUDED_LABEL_ID"));
        }

        // If the container already holds a LabelsFragment, it is reused and the new bundle is
        // dropped, so a recreated activity does not stack a second list over the one the fragment
        // manager restored.
        if (getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer) instanceof LabelsFragment) {
            labelsFragment = (LabelsFragment) getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            return;
        }
        labelsFragment = new LabelsFragment();
        labelsFragment.setArguments(bundle);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(R.id.common_fragmentcontainer, labelsFragment);
        trans.commit();

    }

    /**
     * The button text is a localized pair message filled with the source name, so labelSource must
     * be set before the options menu is built.
     */
    protected String getAddLabelButtonTitle() {
        Controller controller = Controller.getInstance();
        MessageLookup mp = controller.getSourceManager();
        return mp.getPairMessage("add_to_label_picker_add_label_button", labelSource.getName());
    }

    public boolean isConnected() {
        // Each user action (opening the dialog, creating a label, picking one) checks this first,
        // and a false result ends that action.
        return dialogHelper.isConnectedOrShowMessage(pickerListener,
                localizer.getMessage("no_connection_toast"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(3)) {
            Log.debug(TAG_LOG, "onCreate");
        }
        Bundle extras = getIntent().getExtras();
        String errorMessage;
        // The plugin id is required because every later step uses it to resolve the source and
        // configure the fragment.
        if (!(extras.containsKey("REFRESHABLE_PLUGIN_ID_PARAM"))) {
            errorMessage = "Source plugin id param not found";
            Log.warn(TAG_LOG, errorMessage);
            finish();
        }
        // An absent default name becomes "", so the dialog opens with an empty field.
        defaultAlbumName = extras.getString("PARAM_DEFAULT_ALBUM_NAME", "");

        AppInitializer app = AppInitializer.getInstanceCompat(getApplicationContext());
        localizer = app.getLocalization();
        dialogHelper = app.getHomeScreen();

        int sourceId = extras.getInt("REFRESHABLE_PLUGIN_ID_PARAM");
        // labelSource can come back null for an unknown id, and updateHintText handles that case
        // by hiding the hint.
        labelSource = app.getPluginManager().getSyncSource(sourceId);

        setContentView(R.layout.actfragmentcontainer);

        // The hint view is only found after setContentView has inflated the layout.
        hintView = (TextView) findViewById(R.id.select_label_hint);
        updateHintText();

        this.showLabelsFragment(sourceId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(localizer.getMessage("add_to_label_picker_screen_title"));

        // pickerListener is only assigned at the end of onCreate, so isConnected must not run
        // before onCreate finishes.
        pickerListener = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_labelpicker, menu);

        // The menu item's action view is a TextView that gets the localized title. Its clicks are
        // sent to onOptionsItemSelected, because a custom action view takes the clicks that would
        // otherwise select the item.
        MenuItem addItem = menu.findItem(R.id.menuid_addlabel);
        if(addItem != null) {
            TextView actionAddLabel = (TextView) MenuItemCompat.getActionView(addItem);
            actionAddLabel.setText(getAddLabelButtonTitle());
            actionAddLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(addItem);
                }
            });
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes CreateLabelTask skip its duplicate-name check if it ever
        // runs after destruction.
        labelsFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuid_addlabel:
                showAddLabelDialog();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLabelPicked(Label label) {
        if(!isConnected()) {
            return;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RESULT_LABEL_SELECTED", label);

        Intent resultParams = getIntent();
        // Same param echo as finishWithNewLabel: each of the three extras is copied only when the
        // launching intent had it.
        if (resultParams.hasExtra("PARAM_ITEMS_TO_ADD")) {
            ArrayList<String> itemsToAddIds = resultParams.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
            resultIntent.putStringArrayListExtra("PARAM_ITEMS_TO_ADD", itemsToAddIds);
        }
        if (resultParams.hasExtra("PARAM_BWS_FORCED")) {
            boolean bwsForced = resultParams.getBooleanExtra("PARAM_BWS_FORCED", false);
            resultIntent.putExtra("PARAM_BWS_FORCED", bwsForced);
        }
        if (resultParams.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
            int itemsToAspectId =
                    resultParams.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
            resultIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", itemsToAspectId);
        }

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Validates a typed name and either shows a toast or finishes the screen with it. The listener
     * passed in is the screen itself.
     */
    private class CreateLabelTask implements Runnable {

        private String labelName;
        private ScreenView listener;

        public CreateLabelTask(String labelName, ScreenView listener) {
            this.labelName = labelName;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (!isConnected()) {
                return;
            }

            if (labelName == null) {
                return;
            }

            // Surrounding spaces are dropped before the checks, so "  Trip  " is tested and
            // returned as "Trip". A name of only spaces counts as empty and triggers the
            // empty-name toast.
            String trimmedEntry = labelName.trim();
            if (StringUtils.isEmpty(trimmedEntry)) {
                String text = localizer.getPairMessage("add_to_label_picker_add_label_empty_name",
                        labelSource.getName());
                dialogHelper.showToast(listener, text);
            } else {
                // The duplicate check asks the current list fragment about the trimmed name. With
                // no fragment, any non-empty name is accepted.
                if (labelsFragment != null && labelsFragment.labelNameExists(trimmedEntry)) {
                    String text = localizer.getPairMessage("add_to_label_picker_add_label_already_exists",
                            labelSource.getName());
                    dialogHelper.showToast(listener, text);
                } else {
                    finishWithNewLabel(trimmedEntry);
                }
            }
        }
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_PICKER_SCREEN_ID;
    }
}
