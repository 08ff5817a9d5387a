/*
 * Activity that shows one label's items in a single-page pager and offers label actions from its
 * options menu: viewing members, leaving the label, adding items and playing a montage. The label
 * id, name and origin come from intent extras, and each action looks the label up again by id. Two
 * request codes link other screens to onActivityResult. Code 1 returns picked item ids, which are
 * added to the label; code 2 comes back from the members screen and closes this screen. A montage
 * player kept in pendingResults receives every activity result.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.montage.MontagePlayer;
import app.screen.ScreenView;
import app.wiring.AppFactory;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.view.LabelsMenuProvider;
import com.gallavio.client.collection.CollectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.MontagePopupController;
import com.gallavio.client.controller.ToggleListener;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.LabelActionsView;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import media.CollectionRegistry;

import java.util.Hashtable;
import java.util.Map;

public abstract class CollectionGridScreen
        extends BaseActivity
        implements LabelActionsView, ToggleListener {

    private static final String TAG_LOG = "AndroidLabelCollectionScreen";

    /**
     * Created at the end of onCreate and disposed in onDestroy; it toggles the play-montage menu
     * item through setPlayMontageVisible.
     */
    private MontagePopupController presenter;

    /**
     * Stays null until onCreateOptionsMenu runs, so setPlayMontageVisible checks it before use.
     */
    private MenuItem playMontageItem;

    /**
     * Set by initCollectionSource and used by LabelPagerAdapter to build the label's collection,
     * so it must be ready before setupViewPager.
     */
    private CollectionFactory collectionSource;

    // Keeps the montage player while it is shown, so that the activity results
    // received by this screen can be forwarded to it.
    private common.Optional<LabelCallback> pendingResults = common.Optional.empty();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInitializer appInit = AppInitializer.getInstance();

        // Set view
        setContentView(getLayoutResId());

        // Runs before setupViewPager because the pager's fragment builds its collection from
        // collectionSource.
        initCollectionSource();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getLabelName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setupViewPager();

        presenter = new MontagePopupController(
            this, AppFactory.createUserFeatureCache(), appInit.getController().getCache());
    }

    @Override
    public void setMontageTooltipVisible(boolean toggleStatus) { /* do nothing */ }

    @Override
    public void setPlayMontageVisible(boolean toggleStatus) {
        if (playMontageItem != null) {
            playMontageItem.setVisible(toggleStatus);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Labels labels = new Labels();
        Label label = labels.getLabelByGuid(getLabelId());
        // Label actions are added only when the id resolves to a known label; the montage item is
        // looked up either way and may be null.
        if (label != null) {
            new LabelsMenuProvider(this, label, null, false).populateContextMenu(menu, label);
        }

        playMontageItem = menu.findItem(R.id.menu_label_play_montage);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.dispose();
    }

    /**
     * Invoked when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_label_view_members: {
                openMembersScreen();
                return true;
            }
            case R.id.menu_label_leave: {
                Labels labels = new Labels();
                Label label = labels.getLabelByGuid(getLabelId());
                AbstractSource source = createLabelSource(label);
                LabelActionsHandler controller = new LabelActionsHandler(Controller.getInstance(), source, (ScreenView) this);
                // Leaving is confirmed first; on completion, refreshView closes this screen.
                controller.confirmLeaveLabel(label, () -> {
                    refreshView();
                });
                return true;
            }
            case R.id.menu_label_addto: {
                Labels labels = new Labels();
                Label label = labels.getLabelByGuid(getLabelId());
                launchPickItem(label, LaunchPickItemOptions.ADDTO);
                return true;
            }
            case R.id.menu_label_play_montage: {
                playMontage();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Opens the members screen when the activity was started from a user notification.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Checked on every resume, not only the first, which is why the extra is removed before
        // the members screen opens.
        if (intent.hasExtra("EXTRA_LABEL_NOTIFICATION_TYPE") &&
            intent.getStringExtra("EXTRA_LABEL_NOTIFICATION_TYPE").equals("USER_NOTIFICATION_TYPE")) {
            Bundle bundle = intent.getExtras();
            // Remove the notification type string so the members screen
            // is not opened again.
            bundle.remove("EXTRA_LABEL_NOTIFICATION_TYPE");
            intent.replaceExtras(bundle);
            openMembersScreen();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 is the item picker started by launchPickItem; code 2 is the members screen
            // opened by openMembersScreen.
            if (requestCode == 1) {
                Bundle bundle = data.getExtras();
                // Relies on the picker returning its ids as a long array under this key.
                long[] itemIds = bundle.getLongArray("AndroidPickItemsFromSource_itemIds");
                addItemsToLabel(itemIds);
            } else if (requestCode == 2) {
                // An OK result from the members screen closes this screen through the sync
                // manager.
                Controller.getInstance().getSyncManager().closeScreen((ScreenView) this);
            }
        }

        // Notify the montage player maybe waiting for a result
        pendingResults.ifPresent((l) -> deliverActivityResult(requestCode, resultCode, data, l));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void promptLabelName(Label label) {
        Log.info(TAG_LOG, CollectionGridScreen::promptNameNotSupportedMessage);
    }

    @Override
    public void launchPickItem(Label label, LaunchPickItemOptions launchOption) {
        // Only ADDTO reaches the picker; SETCOVER and any other option are logged and ignored.
        if (LaunchPickItemOptions.SETCOVER.equals(launchOption)) {
            Log.info(TAG_LOG, CollectionGridScreen::setCoverNotSupportedMessage);
            return;
        } else if (!LaunchPickItemOptions.ADDTO.equals(launchOption)) {
            Log.info(TAG_LOG, CollectionGridScreen::optionsNotSupportedMessage);
            return;
        }

        if (!checkConnection()) {
            Log.info(TAG_LOG, CollectionGridScreen::noNetworkMessage);
            return;
        }

        Intent intent = new Intent(this, AndroidPickItemsFromSource.class);
        intent.putExtra("AndroidPickItemsFromSource_refreshableId", createLabelSource(label).getId());
        // Request code 1 routes the picker's result to addItemsToLabel in onActivityResult.
        startActivityForResult(intent, 1);
    }

    protected int getLayoutResId() {
        return R.layout.actsourcefilteredview;
    }

    protected abstract ThumbnailsGridView.LayoutType getLayoutType();

    /**
     * Override this one to initialize your collection source with custom parameters
     */
    protected void initCollectionSource() {
        // Overrides must still set collectionSource, because LabelPagerAdapter calls create on it.
        collectionSource = AppFactory.createCollectionManager();
    }

    protected String getLabelName() {
        // The label getters read the launching intent's extras on each call, so replacing the
        // intent's extras changes what they return.
        return getIntent().getExtras().getString("EXTRA_LABEL_NAME");
    }

    protected String getLabelId() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ID");
    }

    protected String getLabelOrigin() {
        return getIntent().getExtras().getString("EXTRA_LABEL_ORIGIN");
    }

    protected boolean isSharedLabel() {
        // Only the SHARED origin counts here; the comparison is on strings, so a missing origin
        // gives false.
        return Labels.Origin.SHARED.toString().equals(getLabelOrigin());
    }

    protected String getSharedLabelId() {
        return isSharedLabel() ? getLabelId() : null;
    }

    protected boolean checkConnection() {
        return Controller.getInstance().getSyncManager()
                .isConnectedOrToast(this, Controller.getInstance()
                        .getSourceManager()
                        .getString("no_connection_toast"));
    }

    public void playMontage() {
        if(checkConnection()) {
            // The player is stored before the label is delivered, so that results of activities it
            // starts reach it through onActivityResult.
            pendingResults = common.Optional.of(MontagePlayer.forActivity(this));
            pendingResults.ifPresent((l)->deliverLabel(l));
        }
    }

    private void deliverLabel(LabelCallback label) {
        // The label is looked up again by id at delivery time, so the callback gets whatever that
        // lookup returns at that moment.
        label.onLabelSelected(new Labels().getLabelByGuid(getLabelId()));
    }

    private void addItemsToLabel(long[] itemIds) {
        Labels labels = new Labels();
        Label label    = labels.getLabelByGuid(getLabelId());
        AbstractSource source = createLabelSource(label);
        LabelActionsHandler controller = new LabelActionsHandler(Controller.getInstance(), source, (ScreenView) this);
        controller.addItems(ViewUtils.toLongVector(itemIds), label, false);
    }

    /**
     * Each call builds a new source for the given label from the controller's connector.
     */
    private AbstractSource createLabelSource(Label label) {
        return new Labels().getPluginForLabel(
            Controller.getInstance().getConnector(),
            label);
    }
    private static void deliverActivityResult(
        int requestCode, int resultCode, Intent data, LabelCallback l) {
        l.onActivityResult(requestCode,resultCode,data);
    }

    private PagerAdapter createPagerAdapter() {
        return new LabelPagerAdapter(
            getLabelId(), getSupportFragmentManager());
    }

    protected void setupViewPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.actsourcefiltered_view_pager);
        pager.setAdapter(createPagerAdapter());
    }

    private void refreshView() {
        // Refreshing here means closing this screen, as done after leaving a label.
        Controller.getInstance().getSyncManager().closeScreen((ScreenView) this);
    }

    private void openMembersScreen() {
        Labels labels = new Labels();
        Label label = labels.getLabelByGuid(getLabelId());
        // An unknown label id makes the members action do nothing.
        if (label == null) {
            return;
        }

        final Map<String, Object> params = new Hashtable<String, Object>();
        params.put("EXTRA_LABEL_ID", label.getId());
        Controller.getInstance().getSyncManager().showScreenForResult(
            Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, params,
            2, (ScreenView) this);
    }

    private static String setCoverNotSupportedMessage() {
        return ("setCover not supported for Collaborative Labels");
    }

    private static String optionsNotSupportedMessage() {
        return "Options not supported";
    }

    private static String noNetworkMessage() {
        return "There is no network connection: cannot add items to label";
    }

    private static String promptNameNotSupportedMessage() {
        return "promptLabelName not supported for Collaborative Labels";
    }

    /**
     * Pager adapter with a single page showing the items of the label
     *
     */
    public class LabelPagerAdapter extends FragmentPagerAdapter {

        private final String labelId;
        /**
         * Cached so the pager gets the same fragment on every call for page 0 and the collection
         * is registered only once.
         */
        private Fragment currentFragment;

        public LabelPagerAdapter(String labelId, FragmentManager fm) {
            super(fm);
            this.labelId = labelId;
        }

        private long resolveItemId() throws Exception{
            // Builds the collection for this label, passing whether it is shared, and registers
            // it; the returned id is what the fragment is built with.
            return CollectionRegistry.register(
                collectionSource.create(labelId, isSharedLabel()));
        }

        @Override
        public int getCount() {
            // One page only, so getItem is asked for position 0 alone.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    try {
                        if(currentFragment==null)
                            currentFragment =  SharedLabelCollectionView.create2()
                                .withCollectionId(resolveItemId())
                                .withLayoutType(getLayoutType());
                        return currentFragment;
                    }catch(Exception err) {
                        // If building the collection or the fragment throws, the error is logged
                        // only when Log.isLoggable(0) allows it. Null is returned and
                        // currentFragment stays empty, so the next call tries again.
                        if(Log.isLoggable(0))
                            Log.error(TAG_LOG, "Unable to get the fragment", err);
                    }
                    return null;

                default:
                    return null;
            }
        }

    }
}
