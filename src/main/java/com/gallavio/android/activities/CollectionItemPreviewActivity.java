package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.gallavio.android.activities.view.CollectionItemPreviewViewPager;
import com.gallavio.client.collection.ItemCollection;
import com.gallavio.zefiro.R;

import media.CollectionRegistry;

import adapter.CollectionPagerAdapter;

/**
 * The collection preview activity.
 * This base class provides simple data preview functionality by wrapping around an abstract
 * fragment representing a single item.
 */
public abstract class CollectionItemPreviewActivity extends ScreenBasicFragmentActivity {
    /**
     * Intent extra keys: the collection id and the start position within it.
     */
    public static String COLLECTION_ID_EXTRA = "EXTRA_PARAM_COLLECTION_ID";
    public static String COLLECTION_POSITION_EXTRA = "EXTRA_PARAM_COLLECTION_POSITION";

    /**
     * View pager.
     */
    private CollectionItemPreviewViewPager viewPager;

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    /**
     * Provides the collection related to the collection reference used by this activity
     *
     * @return The collection
     */
    private ItemCollection getCollection() {
        long collectionId;

        collectionId = getCollectionId();
        // May be null when no collection is registered under the id; setupAdapter then does
        // nothing.
        return CollectionRegistry.lookup(collectionId);
    }

    /**
     * Provides the collection id of the collection used by this activity
     *
     * @return The collection id
     */
    private Long getCollectionId() {
        Bundle extras;

        extras = getIntent().getExtras();
        // Bundle.getLong gives 0 when the extra is absent.
        return extras.getLong(COLLECTION_ID_EXTRA);
    }

    /**
     * Provides the collection position of the collection used by this activity
     *
     * @return The collection position
     */
    private int getCollectionPosition() {
        Bundle extras;

        extras = getIntent().getExtras();
        // Bundle.getInt gives 0 when the extra is absent, so the preview starts at the first item.
        return extras.getInt(COLLECTION_POSITION_EXTRA);
    }

    /**
     * Setups the adapter used as a source data for this activity
     */
    private void setupAdapter() {
        ItemCollection collection;
        CollectionPagerAdapter collectionPagerAdapter;

        collection = getCollection();
        // Without a collection, the pager is left with no adapter.
        if (collection == null) {
            return;
        }

        collectionPagerAdapter = new CollectionPagerAdapter(this, getSupportFragmentManager(), collection, getCollectionId());

        viewPager.setAdapter(collectionPagerAdapter);

        // Set after the adapter, since the position needs pages to refer to.
        viewPager.setCurrentItem(getCollectionPosition());
    }

    private void postSetupAdapter() {
        // runOnUiThread runs immediately when already on the UI thread, as it is from onCreate.
        runOnUiThread(this::setupAdapter);
    }

    /**
     * Sets up the toolbar
     */
    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Finds the view pager to be used
     */
    private void findViewPager() {
        viewPager = (CollectionItemPreviewViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void onBackPressed() {
        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            if (position >= 0) {
                Bundle bundle = new Bundle();
                // Reports the page last shown so the caller can restore its position.
                bundle.putInt("RESULT_POSITION", position);
                setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toolbar is installed again after each configuration change.
        setupToolbar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the toolbar and viewpager ids looked up next.
        setContentView(getLayoutResId());
        setupToolbar();
        findViewPager();
        postSetupAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it also returns the position result.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected abstract int getLayoutResId();
}
