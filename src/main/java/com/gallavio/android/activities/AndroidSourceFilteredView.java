/*
 * Opens one source, chosen by the "_sourceId" extra, in a one-page ViewPager. Its page is the
 * source's own settings fragment, given filter arguments copied from the start intent. The
 * "_label" id (-1 when absent) filters that page and is the label that getCurrentLabel and
 * reloadLabel look up. Subclasses supply a LabelActionsPresenter through createPresenter or
 * createScreenController. When one exists, it is registered on the bus in onCreate and
 * unregistered in onDestroy. The montage player is made with the activity and receives its
 * activity results. As a SettingsView, hide finishes the activity, while show and showSettings do
 * nothing.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.montage.MontagePlayer;
import app.screen.SettingsView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsPresenter;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.zefiro.R;

import ui.ActivityView;
import ui.ThumbnailsScreen;

/**
 * Items of one source, filtered by the extras it is started with: "_sourceId", and "_label" (a
 * label id), "_artist", "_service" or "_magicFolder". Label screens extend it and supply their
 * presenter through createPresenter or createScreenController.
 */
public class AndroidSourceFilteredView extends ScreenBasicFragmentActivity implements SettingsView {

    /**
     * controller and controller6 hold the same Controller instance, both set in onCreate.
     */
    protected Controller controller;
    protected Controller controller6;
    /**
     * appSource, sourceConfig and screen all refer to the same sync source, set in onCreate.
     */
    protected AbstractSource appSource;
    protected AbstractSource sourceConfig;
    /**
     * -1 means no label, and the page then gets no label filter.
     */
    protected long labelId = -1;
    protected Label label;
    protected AbstractSource screen;
    /**
     * Not assigned in this class. getThumbnailsScreen and getActivityView return it, so it is null
     * unless a subclass sets it.
     */
    protected ThumbnailsScreen thumbnailsScreen;

    private LabelActionsPresenter presenter;
    private LabelCallback montagePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getInstance();
        controller6 = controller;

        Intent intent = getIntent();
        // A missing "_sourceId" extra reads as 0.
        appSource = controller.getConnector().getSyncSource(intent.getIntExtra("_sourceId", 0));
        sourceConfig = appSource;
        screen = appSource;
        labelId = intent.getLongExtra("_label", -1);

        // Subclasses may change the layout through getContentLayoutId, but it must still hold the
        // actsourcefiltered_view_pager view.
        setContentView(getContentLayoutId());
        ((ViewPager) findViewById(R.id.actsourcefiltered_view_pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The source's own items view, filtered by the label.
                Fragment items = (Fragment) appSource.getSettings();
                // Only extras present in the intent become arguments. An absent extra adds
                // nothing, while a present false is still passed as false.
                Bundle args = new Bundle();
                if (labelId != -1) {
                    args.putLong("EXTRA_FILTER_BY_LABEL", labelId);
                }
                // The search suggestions' services/magic folder (SourceSelectionFragment) and types
                // (TypeSelectionViewController) start it with these extras.
                Intent extras = getIntent();
                if (extras.hasExtra("_magicFolder")) {
                    args.putBoolean("EXTRA_FILTER_BY_MAGIC_FOLDER", extras.getBooleanExtra("_magicFolder", false));
                }
                if (extras.hasExtra("_favorite")) {
                    args.putBoolean("EXTRA_FILTER_BY_FAVORITE", extras.getBooleanExtra("_favorite", false));
                }
                if (extras.hasExtra("_shared")) {
                    args.putBoolean("EXTRA_FILTER_BY_SHARED", extras.getBooleanExtra("_shared", false));
                }
                if (extras.hasExtra("_artist")) {
                    args.putString("EXTRA_FILTER_BY_ARTIST", extras.getStringExtra("_artist"));
                }
                if (extras.hasExtra("_service")) {
                    args.putString("EXTRA_FILTER_BY_SERVICE", extras.getStringExtra("_service"));
                }
                if (extras.hasExtra("_mediaType")) {
                    args.putString("EXTRA_FILTER_BY_MEDIA_TYPE", extras.getStringExtra("_mediaType"));
                }
                if (extras.hasExtra("_extensions")) {
                    // The extensions extra is copied as a Serializable, under a key without the
                    // EXTRA_ prefix.
                    args.putSerializable("FILTER_BY_EXTENSION", extras.getSerializableExtra("_extensions"));
                }
                items.setArguments(args);
                return items;
            }

            @Override
            public int getCount() {
                // The pager holds exactly one page, so getItem is only asked for position 0.
                return 1;
            }
        });
        montagePlayer = MontagePlayer.forActivity(this);
        // By default createScreenController returns createPresenter, which returns null here, so a
        // plain source view has no presenter.
        presenter = createScreenController();
        // The label's presenter follows the label's changes (a rename, a delete) while the screen
        // lives.
        if (presenter != null) {
            presenter.registerBus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded like the registration, since the presenter can be null.
        if (presenter != null) {
            presenter.unregisterBus();
        }
    }

    protected int getContentLayoutId() {
        return R.layout.screens3_source_filtered_view;
    }

    /**
     * The presenter of the label actions. A view of a source with no label has none.
     */
    protected LabelActionsPresenter createPresenter() {
        return null;
    }

    /**
     * Subclasses may override either this or createPresenter; onCreate calls only this one.
     */
    protected LabelActionsPresenter createScreenController() {
        return createPresenter();
    }

    protected LabelActionsPresenter getPresenter() {
        return presenter;
    }

    /**
     * Returns the same presenter as getPresenter.
     */
    protected LabelActionsPresenter getLabelScreenController() {
        return presenter;
    }

    protected Activity getHostScreen() {
        return this;
    }

    /**
     * Looks the label up on every call, unlike reloadLabel, which stores the result in label.
     */
    protected Label getCurrentLabel() {
        return controller.getLabels().getLabel(labelId);
    }

    public void reloadLabel() {
        label = controller.getLabels().getLabel(labelId);
    }

    protected boolean isResumedState() {
        return !isPaused();
    }

    /**
     * Returns true when connected; otherwise the no-connection message is shown.
     */
    protected boolean showNoConnectionToast() {
        return controller.getSyncManager().isConnectedOrShowMessage(this,
                controller.getSourceManager().getMessage("no_connection_toast"));
    }

    protected void startMontage() {
        // Plays a montage of the label as looked up at this moment.
        montagePlayer.onLabelSelected(getCurrentLabel());
    }

    public void promptLabelName(Label label) {
        // showRenameDialog does nothing here, so prompting has an effect only where a subclass
        // overrides it.
        showRenameDialog(label);
    }

    public void showRenameDialog(Label label) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the montage player sees every result this activity receives.
        montagePlayer.onActivityResult(requestCode, resultCode, data);
    }

    // ******* SettingsView

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID;
    }

    @Override
    public void showSettings() {
    }

    @Override
    public ThumbnailsScreen getThumbnailsScreen() {
        return thumbnailsScreen;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
        // Hiding this view closes the activity.
        finish();
    }

    @Override
    public ActivityView getActivityView() {
        return thumbnailsScreen;
    }
}
