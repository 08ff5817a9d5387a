/*
 * Shows a configuration page as a vertical list with dividers, filled from the entries stream of a
 * ConfigurationPageBuilder, and opens a privacy web view screen when onPair reports a title and
 * URL. onCreate sets the layout, builds the page builder from server capabilities and user
 * features, sets up the action bar and then wires the list. The builder must exist before
 * setupRecyclerView subscribes to it. The subscription is added to the lifecycle disposable, and
 * new entries are applied on the main thread.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.view.LineDividerDecoration;
import com.gallavio.client.controller.ConfigurationPageBuilder;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import app.wiring.AppFactory;

import java.util.ArrayList;
import java.util.List;

import adapter.ConfigurationPageAdapter;
import callback.PairCallback;
import schedulers.MainThreadScheduler;

public class AndroidConfigurationScreen extends ScreenBasicFragmentActivity implements PairCallback {

    /**
     * Created in initController; setupRecyclerView dereferences it, so initController must run
     * first.
     */
    private ConfigurationPageBuilder pageBuilder;

    private void setupRecyclerView() {
        RecyclerView view = findViewById(R.id.configuration_page_recyclerview);
        // If the layout has no such list view, no subscription is made and the page stays empty.
        if (view == null) {
            return;
        }

        // The adapter holds this same list object, so updateList changes it in place rather than
        // replacing it.
        List entries = new ArrayList<>();
        final RecyclerView.Adapter adapter = new ConfigurationPageAdapter(entries);
        view.setAdapter(adapter);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.addItemDecoration(new LineDividerDecoration(this));
        // Stream errors go to RxUtils.LOG_ERROR instead of ending the activity.
        getLifecycleDisposable().add(
                pageBuilder.observeEntries().observeOn(MainThreadScheduler.mainThread()).subscribe(
                        data -> updateList(entries, adapter, data), RxUtils.LOG_ERROR
                )
        );
    }

    private void initController() {
        pageBuilder = new ConfigurationPageBuilder(this, AppFactory.createServerCapabilities(), AppFactory.getUserFeatures());
    }

    private static void updateList(List entries, RecyclerView.Adapter adapter, List data) throws Exception {
        // An empty emission is ignored, so the entries already shown stay; for example, after
        // three entries are shown, an empty list leaves those three visible.
        if (!data.isEmpty()) {
            entries.clear();
            entries.addAll(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPair(String title, String url) {
        Intent i = PrivacyWebViewScreen.builder()
                .setUrl(url)
                .setTitle(title)
                .createIntent(this);

        // The activity is started through the default settings helper rather than by a direct
        // startActivity call.
        AppFactory.createDefaultSettings().startActivity(this, i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is also called explicitly, so the screen closes even if the superclass back
        // handling does not finish it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_configuration_screen);
        initController();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.menu_configuration));
        }

        setupRecyclerView();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow is routed through onBackPressed, so it closes the screen the
        // same way the back key does.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONFIGURATION_SCREEN_ID;
    }
}
