/*
 * Lets the user pick items from one source and returns their ids to the calling activity as the
 * activity result. The launch Intent carries a source id and a serializable Config. onCreate
 * resolves the source through the controller's connector. A one-page pager then copies the id,
 * Config and filters into the fragment's arguments. The fragment reads the Config back in onCreate
 * and gives it to its PickItemsSelectionHandler presenter, which enforces single or multi
 * selection and rebuilds the options menu as the selection changes. The done menu item calls
 * returnSelection, which checks the selection against the Config, fills the result Intent and
 * finishes.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;


import analytics.monitor.AnalyticsExtras;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ToastHelper;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.functional.SerializableFunction;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import app.sync.refresh.RefreshablePlugin;

import ui.ThumbnailsScreen;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class AndroidPickItemsFromSource extends ScreenBasicFragmentActivity {

    /**
     * Key used both for the source id in the launch Intent and for echoing that id back in the
     * result Intent.
     */
    public static final String EXTRA_KEY_REFRESHABLE_ID = "AndroidPickItemsFromSource_refreshableId";
    /**
     * Key of the serialized Config in the launch Intent; both onCreate and returnSelection read
     * it.
     */
    public static final String EXTRA_KEY_REQUEST_CONFIGURATION = "AndroidPickItemsFromSourcerequestConfiguration";
    /**
     * Result extra holding the selected ids as a long array, in the iteration order of the
     * presenter's selected collection.
     */
    public static final String EXTRA_KEY_RESULT_VECTOR = "AndroidPickItemsFromSource_itemIds";
    /**
     * Result extra holding a String array of guids, set only when the request Config has
     * returnAlsoGuids.
     */
    public static final String EXTRA_KEY_RESULT_GUIDS = "AndroidPickItemsFromSource_guids";
    private AppInitializer appRuntime;
    private Controller controller4;
    /**
     * Source being picked from, resolved in onCreate; if the connector returns null here, the
     * pager adapter builds no fragment.
     */
    private RefreshablePlugin refreshable;
    private MessageLookup itemStorage;
    private ViewPager viewPager;
    private PickItemsPagerAdapter pagerAdapter;
    /**
     * Page fragment currently shown; assigned in getItem and again in instantiateItem so it also
     * points at a fragment the FragmentManager restored.
     */
    private PickItemsFragment pickFragment;
    /**
     * Replaced in onCreate by the Config from the launch Intent, or by a fresh default Config when
     * that extra is absent.
     */
    private Config config = new Config();



    /**
     * Walks one iterator alongside an index bounded by size(); for ids {5, 9} the result is [5,
     * 9]. Unboxing a null element would throw.
     */
    private long[] toLongArray(Collection<Long> input) {
        long[] result = new long[input.size()];
        Iterator<Long> iterator = input.iterator();
        for (int i = 0; i < input.size(); ++i) {
            result[i] = iterator.next();
        }
        return result;
    }

    private void onDoneClicked() {
        returnSelection();
    }


    /**
     * Pager with exactly one page: getCount is fixed at 1, so only position 0 is requested.
     */
    public class PickItemsPagerAdapter extends FragmentPagerAdapter {

        public PickItemsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position != 0) {
                return null; //we only support a page at position 0
            }
            // Without a resolved source no fragment can be built, so this falls through to return
            // null.
            if (refreshable != null) {
                pickFragment = new PickItemsFragment();
                Bundle args = new Bundle();
                // Argument keys are literal strings; PickItemsFragment reads EXTRA_CONFIG in
                // onCreate and EXTRA_REFRESHABLE_ID in getPlaceholderIndex, so both sides must
                // change together.
                args.putInt("EXTRA_REFRESHABLE_ID", refreshable.getId());
                args.putSerializable("EXTRA_CONFIG", config);
                // Filter keys are put only when the Config sets them, so the bundle lacks them
                // otherwise.
                if(config.labelFilter != null) {
                    args.putLong("EXTRA_FILTER_BY_LABEL", config.labelFilter);
                }
                if(config.extensionsFilter != null) {
                    args.putSerializable("FILTER_BY_EXTENSION", config.extensionsFilter);
                }
                // The uploaded filter is set to true regardless of the Config.
                args.putSerializable("EXTRA_FILTER_BY_UPLOADED", Boolean.TRUE);
                pickFragment.setArguments(args);

                return pickFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses an existing fragment for this position and then skips
            // getItem, so recording it here keeps pickFragment from staying null after a restore.
            Object item = super.instantiateItem(container, position);
            if (item instanceof PickItemsFragment) {
                pickFragment = (PickItemsFragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }


    /**
     * Thumbnail page shown in selection mode; its options menu holds the done item, whose
     * visibility and title depend on the Config and the selected count.
     */
    public static class PickItemsFragment extends ControllerActivity  {


        /**
         * Default Config until onCreate replaces it with the one from the arguments, so anything
         * reading it earlier sees default values.
         */
        private Config config = new Config();

        /**
         * Turns off the floating create-photo, upload and full-screen buttons for this page.
         */
        public PickItemsFragment() {
            showFloatingCreateNewPhotoButtons(false);
            showFloatingPhotoUploadButtons(false);
            showFloatingFullScreenButtons(false);
        }


        /**
         * With nothing selected and doneActionMessageWhenEmptySelection set, that message wins;
         * otherwise doneActionMessage is used, which may itself be null.
         */
        private String getDoneMessage() {
            String result = config.doneActionMessage;
            if(getPresenter().getSelectedCount() == 0) {
                String doneWhenEmptyMessage = config.doneActionMessageWhenEmptySelection;
                if(doneWhenEmptyMessage != null) {
                    result = doneWhenEmptyMessage;
                }
            }
            return result;
        }

        /**
         * Config icon first, else getSourceResId(); the Integer is unboxed on return.
         */
        private int getEmptyViewIcon() {
            Integer result = config.emptyViewIcon;
            if(result == null) {
                result = getSourceResId();
            }
            return result;
        }

        /**
         * Config text wins; otherwise the localized pick-item placeholder title is looked up.
         */
        private String getEmptyViewTitle() {
            String result = config.emptyViewTitle;
            if(result == null) {
                result = messageLookup.getString("source_placeholder_fullview_pickitem_title");
            }
            return result;
        }

        /**
         * Same fallback rule as the title, using the placeholder text string.
         */
        private String getEmptyViewMessage() {
            String result = config.emptyViewMessage;
            if(result == null) {
                result = messageLookup.getString("source_placeholder_fullview_pickitem_text");
            }
            return result;
        }

        @Override
        protected Object getEmptyStateTag() {
            // Same value fillEmptyView sets as the placeholder container's tag.
            return displayTarget;
        }

        @Override
        public void setActionBarEnabled(boolean enabled) {
            // Intentionally empty.
        }

        @Override
        protected int getPlaceholderIndex() {
            // Uses the source id stored by the pager adapter as the placeholder index.
            return getArguments().getInt("EXTRA_REFRESHABLE_ID");
        }

        @Override
        protected void hideViewOrderItem() {
            // Keeps the view-order menu item hidden on this page.
            viewOrderItem.setVisible(false);
        }

        @Override
        protected FullSourceViewController createController() {
            // Passes the current config field; onCreate pushes the Config from the arguments into
            // the presenter afterwards, so a presenter built with the default still ends up with
            // the requested options.
            return new PickItemsSelectionHandler(this, controller, config);
        }

        @Override
        protected void fillEmptyView(ViewGroup container) {
            // Inflates the large placeholder layout into the container, then fills its title, text
            // and icon through the Config-or-default getters.
            View.inflate(getHostActivity(), R.layout.vwsourceviewplaceholderbig, container);

            TextView lblTitle = (TextView) container.findViewById(R.id.sourceviewplaceholder_lblTitle);
            TextView lblContent = (TextView) container.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            ImageView icon = (ImageView) container.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

            // Tag matches getEmptyStateTag, which returns the same displayTarget.
            container.setTag(displayTarget);
            lblTitle.setText(getEmptyViewTitle());
            lblContent.setText(getEmptyViewMessage());
            icon.setImageResource(getEmptyViewIcon());
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before the menu callbacks, which read config and the done messages.
            config = (Config)getArguments().getSerializable("EXTRA_CONFIG");
            FullSourceViewController presenter = getPresenter();
            // Only a PickItemsSelectionHandler carries a Config, so other presenter types are left
            // alone.
            if(presenter instanceof PickItemsSelectionHandler) {
                ((PickItemsSelectionHandler) presenter).config = config;
            }
            // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
            // be called.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // The done menu is inflated only if doneActionAlwaysVisible is set or at least one
            // item is selected; the presenter invalidates the menu on selection and data changes,
            // so this check is run again.
            if(config.doneActionAlwaysVisible || getPresenter().getSelectedCount() > 0) {
                inflater.inflate(R.menu.menu_pick_items_from_source, menu);
            }
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            String title = getDoneMessage();
            // A null title keeps the title from the menu resource; findItem returns null when the
            // menu was not inflated above.
            if(title != null) {
                MenuItem menuItem = menu.findItem(R.id.menuid_pick_items_from_source_done);
                if (menuItem != null) {
                    menuItem.setTitle(title);
                }
            }
        }
    }

    /**
     * An empty selection with allowEmptySelection off returns without finishing, so the screen
     * stays open. With allowOnlyOMHItems on, the first item missing from the active table or
     * having a foreign origin shows a toast and aborts the same way. With no fragment or presenter
     * the activity finishes without setting a result.
     */
    private void returnSelection() {
        // Request Config is re-read from the Intent only for the returnAlsoGuids check; the other
        // checks use the config field.
        Config requestConfig = (Config)getIntent().getSerializableExtra(EXTRA_KEY_REQUEST_CONFIGURATION);
        if(pickFragment != null && pickFragment.getPresenter() != null) {
            Collection<Long> itemIds = pickFragment.getPresenter().getSelectedItemIds();
            // Example: with allowEmptySelection false and ids {} nothing happens; with ids {3, 7}
            // the result carries [3, 7] plus the source id.
            if(config.allowEmptySelection || !itemIds.isEmpty()) {
                Intent result = new Intent();
                result.putExtra(EXTRA_KEY_RESULT_VECTOR, toLongArray(itemIds));
                result.putExtra(EXTRA_KEY_REFRESHABLE_ID, refreshable.getId());
                if(config.allowOnlyOMHItems) {
                    for(Long itemId: itemIds) {
                        StorageRecord item = MediaMetadataUtils.getItemByKey(itemId, refreshable.getActiveTable());
                        if(item == null || !MediaMetadataUtils.hasNoForeignOrigin(item)) {
                            ToastHelper.showLocalizedToast("pick_items_failed_items_from_my_connection");
                            return;
                        }
                    }
                }
                if(requestConfig != null) {
                    if(requestConfig.returnAlsoGuids) {
                        // Guids are looked up in the source's active table from a Vector copy of
                        // the selected ids.
                        Vector<String> guids = MediaMetadataUtils.getGuidsByIdVector(new Vector<Long>(itemIds), refreshable.getActiveTable());
                        result.putExtra(EXTRA_KEY_RESULT_GUIDS, guids.toArray(new String[0]));
                    }
                }

                // The result is set only on this path; finish below then delivers it to the
                // caller.
                setResult(RESULT_OK, result);
            } else {
                //Do not allow to select no items: do nothing, don't close.
                return;
            }
        }
        finish();
    }

    /**
     * Presenter for the picker page. It overrides thumbnail taps to enforce single or multi
     * selection. It invalidates the host activity's options menu on selection and data changes, so
     * the done item is re-evaluated.
     */
    public static class PickItemsSelectionHandler extends BaseListFragment {

        /**
         * Shared with the fragment; PickItemsFragment.onCreate may overwrite it after
         * construction.
         */
        private Config config;

        public PickItemsSelectionHandler(ThumbnailsScreen parentModel, Controller controller, Config config) {
            super(parentModel, controller);
            this.config = config;
        }

        /**
         * A caller-supplied pageTitleSupplier takes precedence over the default localized title
         * for the given count.
         */
        private String getPageTitle(int selectedItems) {

            SerializableFunction<Integer, String> titleExtractor = config.pageTitleSupplier;
            if (titleExtractor != null) {
                return titleExtractor.apply(selectedItems);
            } else {
                return getDefaultPageTitle(selectedItems);
            }
        }


        /**
         * Fills the ${N} placeholder of actionbar_items_selected with the count, so 3 selected
         * gives that text with 3 in place of ${N}; 0 uses actionbar_select_items instead.
         */
        private String getDefaultPageTitle(int selectedItems) {
            String noSelectionTitle = strings.getString("actionbar_select_items");
            String current = StringUtils.replace(strings.getString("actionbar_items_selected"), "${N}", Integer.toString(selectedItems));
            if (selectedItems > 0) {
                return current;
            } else {
                return noSelectionTitle;
            }
        }

        @Override
        protected boolean refreshSelectionState() {
            // getActivity is null while the fragment is detached, so the menu is invalidated only
            // when attached.
            if(((Fragment) view).getActivity() != null) {
                ((Fragment) view).getActivity().invalidateOptionsMenu();
            }
            return super.refreshSelectionState();
        }

        @Override
        protected void onMultiSelectStarted() {
            ((Fragment) view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onThumbnailClicked(ThumbnailView itemView) {
            // Single-item mode clears the earlier selection before selecting the tapped item, so
            // at most one item stays selected. In multi mode an unselected item is selected
            // directly, and a tap on a selected one goes to the base handling.
            if(config.isSingleItem) {
                clearSelectedItems();
                selectItem(itemView);
            } else {
                if(!isItemSelected(itemView.getItemId())){
                    selectItem(itemView);
                } else {
                    super.onThumbnailClicked(itemView);
                }
            }
        }


        @Override
        protected void onDataChanged() {
            // A data change can alter the selected count, so the menu is rebuilt after the base
            // update.
            super.onDataChanged();
            ((Fragment) view).getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        protected String getSelectionTitle() {
            return getPageTitle(getSelectedCount());
        }
    }



    /**
     * Analytics context for the screen, with the source name under ExtraKey.ITEM when a source was
     * resolved.
     */
    @Override
    protected AnalyticsExtras createPresenterState() {
        AnalyticsExtras result = new AnalyticsExtras();
        if(refreshable != null) {
            result.putValue(ExtraKey.ITEM, app.analytics3.AnalyticsExtras.Companion.extraValueForSource(refreshable.getName()));
        }
        return result;
    }

    /**
     * config and refreshable must be set before the pager adapter is attached, since the adapter's
     * getItem reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Falls back to a fixed default id when the caller sends none.
        int refreshableId = intent.getIntExtra(EXTRA_KEY_REFRESHABLE_ID, 2048);
        // A missing Config extra yields a default Config, so later readers never see a null config
        // field.
        config = (Config) getIntent().getSerializableExtra(EXTRA_KEY_REQUEST_CONFIGURATION);
        if(config == null) {
            config = new Config();
        }

        setContentView(R.layout.actpickitemsfromsource);

        appRuntime = AppInitializer.getInstanceCompat(this);
        controller4 = appRuntime.getController();

        refreshable = controller4.getConnector().getSourceById(refreshableId);
        itemStorage = controller4.getSourceManager();

        ActionBar actionBar = getSupportActionBar();
        // showBackArrow, true by default, controls both the up arrow and the home button;
        // onOptionsItemSelected maps home to back navigation.
        actionBar.setDisplayHomeAsUpEnabled(config.showBackArrow);
        actionBar.setHomeButtonEnabled(config.showBackArrow);

        pagerAdapter = new PickItemsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.actpickitems_view_pager);
        viewPager.setAdapter(pagerAdapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done returns the selection; home behaves like the back button.
        switch (item.getItemId()) {
            case R.id.menuid_pick_items_from_source_done:
                onDoneClicked();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity as visible with the home screen on every resume.
        AppInitializer.getInstanceCompat(this).getHomeScreen().addVisibleActivity(this);
    }

    /**
     * Request options carried through the launch Intent and the fragment arguments, so every field
     * must stay serializable; that is why the title supplier is a SerializableFunction. Null
     * strings and a null icon select the defaults.
     */
    public static class Config implements Serializable {
        public boolean isSingleItem;
        public boolean allowEmptySelection = false;
        public boolean allowOnlyOMHItems = false;
        public boolean returnAlsoGuids;
        /**
         * Optional label id; null leaves the label filter out of the fragment arguments.
         */
        public Long labelFilter;
        public ExtensionsFilter extensionsFilter;
        /**
         * Maps a selected count to the page title; null selects the default localized title.
         */
        public SerializableFunction<Integer, String> pageTitleSupplier;
        public boolean doneActionAlwaysVisible = false;
        public boolean showBackArrow = true;
        public String doneActionMessage;
        /**
         * Done title used in place of doneActionMessage when nothing is selected.
         */
        public String doneActionMessageWhenEmptySelection;

        public String emptyViewTitle;
        public String emptyViewMessage;
        public Integer emptyViewIcon;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID;
    }
}
