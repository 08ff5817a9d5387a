/*
 * Lets the user turn automatic upload on or off and choose which device folders feed it. The
 * global switch writes the automatic-import setting to the shared configuration, and refreshUi
 * then syncs the switch, the explanatory text and the list's visibility from that setting. Each
 * refresh reloads the folder list asynchronously; on success the loading message hides, the empty
 * message follows the item count and a new adapter is set. Each row's switch shows whether its
 * folder id is in the configured auto-upload set and, when flipped, updates that folder on a
 * background thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.wiring.AppFactory;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WatchFolderConfigListener;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.source.SortedItemsLoader;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import schedulers.MainThreadScheduler;

import labelmodel.LabelEntry;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * List of watchfolder to be configured (autoupload folders)
 */
public class AndroidWatchfolderSelectionScreen extends ScreenBasicFragmentActivity {

    /**
     * Records whether each folder is enabled; the row switches call it.
     */
    private WatchFolderHandler sourceController;
    private SortedItemsLoader watchfolderSource;
    /**
     * Replaced by updateEmptyView with the source's current items after each load, then wrapped in
     * a new adapter.
     */
    private List<LabelEntry> watchfolders = new ArrayList<>();
    private ListView listView;
    private SwitchCompat autoUploadSwitch;
    private View watchfoldersContainer;
    private TextView autoUploadText;
    private TextView noFoldersView;
    private TextView loadingMessage;
    /**
     * Registered in onResume and unregistered in onPause, so it listens only while the screen is
     * in the foreground.
     */
    private WatchFolderConfigListener bucketPresenter;

    /**
     * Writes the new setting first so refreshUi reads it back; each toggle also starts another
     * folder load.
     */
    private void onAutoUploadToggled(CompoundButton compoundButton, final boolean b) {
        Configuration config = Controller.getInstance().getConfiguration();
        config.setAutomaticImportEnabled(b);

        refreshUi();
    }

    private void hideLoadingAndRefresh() throws Exception {
        loadingMessage.setVisibility(View.GONE);
        updateEmptyView();
    }

    /**
     * Builds the adapter from the watchfolders field, which doOnSuccess has just refreshed, rather
     * than from the emitted list.
     */
    private void onWatchfoldersLoaded(List items) throws Exception {
        updateAdapter();
    }

    private void updateAdapter() {
        WatchfolderAdapter adapter = new WatchfolderAdapter(this, watchfolders);
        listView.setAdapter(adapter);
    }

    private class WatchfolderAdapter extends ArrayAdapter<LabelEntry> {

        public WatchfolderAdapter(Context context, List<LabelEntry> objects) {
            super(context, 0, objects);
        }

        private void setBucketEnabled(LabelEntry bucket, CompoundButton buttonView, boolean isChecked) {
            // Runs on the io scheduler; completion is ignored and errors are only logged.
            sourceController.setBucketEnabled(bucket.getId(), isChecked)
                    .subscribeOn(Schedulers.io())
                    .subscribe(RxUtils.EMPTY_ACTION, RxUtils.LOG_ERROR);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is inflated only when no recycled view is offered.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.lay_watchfolder_bucket, null);
            }

            final LabelEntry bucket = getItem(position);

            TextView textView = convertView.findViewById(R.id.lay_watchfolder_buckets_name);
            CompoundButton switchCompat = convertView.findViewById(R.id.lay_watchfolder_buckets_switch);

            textView.setText(bucket.getName());

            // The listener is cleared before setChecked, so restoring a recycled row's state does
            // not fire the previous bucket's listener and write a change for it.
            switchCompat.setOnCheckedChangeListener(null);

            Configuration config = Controller.getInstance().getConfiguration();
            // Row state comes from the configuration's bucket id set each time the row is bound,
            // not from the switch's last position.
            boolean contains = config.getAutoUploadBucketIds().contains(bucket.getId());
            switchCompat.setChecked(contains);


            switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> setBucketEnabled(bucket, buttonView, isChecked));
            return convertView;
        }
    }

    private void updateEmptyView() {
        watchfolders = watchfolderSource.getItems();

        // An empty list shows the no-folders message, and any items hide it.
        int visibility = watchfolders.size() == 0 ? View.VISIBLE : View.GONE;
        noFoldersView.setVisibility(visibility);
    }

    private void updateAutoUploadText() {
        Customization cust = Controller.getInstance().getCustomization();
        Controller controller = Controller.getInstance();
        MessageLookup resources = controller.getSourceManager();

        // Uses the customization's portal URL, or its fallback form when that is empty, to fill
        // ${PORTAL_URL} in the on or off message.
        String portalUrl = StringUtils.firstNonEmpty(cust.getPortalUrl(), StringUtils.toFallback(cust.getPortalUrl()));

        boolean autoUploadEnabled = Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
        String msg;
        if (autoUploadEnabled) {
            msg = resources.getMessage("settings_lblautouploadtext_on");
        } else {
            msg = resources.getMessage("settings_lblautouploadtext_off");
        }
        autoUploadText.setText(StringUtils.replace(msg, "${PORTAL_URL}", portalUrl));
    }

    private void updateSwitch() {
        boolean autoUploadEnabled = Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
        autoUploadSwitch.setChecked(autoUploadEnabled);
    }

    private void updateContainerVisibility() {
        boolean autoUploadEnabled = Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
        watchfoldersContainer.setVisibility(autoUploadEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The three view updates run at once from the stored setting; the list changes only when the
     * async load succeeds on the main thread, and the subscription is added to the activity's
     * lifecycle disposable.
     */
    private void refreshUi() {
        updateSwitch();
        updateAutoUploadText();
        updateContainerVisibility();

        getLifecycleDisposable().add(
                watchfolderSource.loadAsync()
                        .observeOn(MainThreadScheduler.mainThread())
                        .doOnSuccess(items -> hideLoadingAndRefresh())
                        .subscribe(this::onWatchfoldersLoaded, RxUtils.LOG_ERROR));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bucketPresenter = new WatchFolderConfigListener();
        setContentView(R.layout.act_watchfolder_selection);

        watchfoldersContainer = findViewById(R.id.watchfolders_listview_container);
        listView = (ListView) findViewById(R.id.watchfolders_listview);
        autoUploadSwitch = (SwitchCompat) findViewById(R.id.settings_autoupload_global_switch);
        autoUploadText = (TextView) findViewById(R.id.settingsadvanced_lblautoupload);
        noFoldersView = (TextView) findViewById(R.id.settings_autoupload_no_additional_folder);

        Controller controller = Controller.getInstance();
        watchfolderSource = AppFactory.createMediaSource(this);
        sourceController = controller.getSourceList();

        MessageLookup resources = controller.getSourceManager();
        setTitle(resources.getMessage("autoupload_from_title"));

        loadingMessage = (TextView) findViewById(R.id.buckets_list_loading_message);

        // The listener is attached before the first refreshUi, so if the layout's switch state
        // differs from the stored setting, setChecked in updateSwitch fires it, which stores the
        // same value and refreshes once more.
        autoUploadSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoUploadToggled(buttonView, isChecked));

        // Shows the Up arrow, which onOptionsItemSelected treats as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, and other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bucketPresenter.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bucketPresenter.register();
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
    }
}
