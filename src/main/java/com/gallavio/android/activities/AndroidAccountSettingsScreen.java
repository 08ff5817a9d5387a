/*
 * Shows account settings as two swipeable tabs: personal info at index 0 and storage at index 1.
 * onCreate builds the toolbar, pager and tab strip and creates the screen controller, passing this
 * activity in as its SessionView. onResume registers for profile-updated bus messages, and onPause
 * unregisters them. onResume also applies a one-time starting tab from the "TABID" extra that the
 * nested builder writes. The back key and the toolbar home button both ask the controller about
 * unsaved changes before leaving.
 */
package com.gallavio.android.activities;

import app.analytics.AnalyticsHolder;
import com.gallavio.client.controller.Controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AccountPersonalInfoFragment;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;
import com.google.android.material.tabs.TabLayout;

import accountsettings.AccountSettingsStorageFragment;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import messages.MessageLookup;

import app.ui.IntentBuilder;

import app.screen.SessionView;

public class AndroidAccountSettingsScreen
        extends ScreenBasicFragmentActivity
        implements SessionView,
        ViewPager.OnPageChangeListener,
        BusListener,
        TabHost.OnTabChangeListener {

    private AppInitializer app;
    private MessageLookup strings;
    private AccountSettingsScreenController accountController;

    private ViewPager viewPager;
    private AccountPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    private AccountPersonalInfoFragment personalInfoFragment;

    /**
     * Written to the saved state under "quota" and read back from it on recreation; it stays null
     * unless a saved state held a value.
     */
    private String quota = null;

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationAnalytics.trackClickFromIntent(getIntent());

        setContentView(R.layout.actaccountsettings);

        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar);

        if(toolbar!=null){
            setSupportActionBar(toolbar);
        }

        // Keeps the soft keyboard closed when the screen opens, even if a text field in a tab
        // takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        app = AppInitializer.getInstanceCompat(this);
        // strings must be set before setupWithViewPager, because that call reads every tab label
        // through the adapter's getPageTitle, which uses strings.
        strings = app.getLocalization();

        pagerAdapter = new AccountPagerAdapter(getSupportFragmentManager() );
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById( R.id.tablayout );
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager( viewPager );
        // Registers this activity for page changes, so a swipe hides the keyboard and selecting
        // the storage tab is logged.
        viewPager.setOnPageChangeListener(this);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setTitle(strings.getString("accountsettings_title"));

        // The controller receives this activity and calls back through it, for example leaveScreen
        // and isEditingPersonalInfo.
        accountController = new AccountSettingsScreenController(app.getController(), this);

        // Gives isEditingPersonalInfo a non-null fragment from the start. onAttachFragment replaces it
        // with the instance that is actually attached.
        if (personalInfoFragment == null) personalInfoFragment = new AccountPersonalInfoFragment();

        if(savedInstanceState != null){
            quota = savedInstanceState.getString("quota");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with the register call in onResume, this means profile-updated messages reach
        // the screen only while it is in the foreground.
        GlobalEventBus.unregister(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        GlobalEventBus.register(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("TABID")) {
                // The index must be 0 or 1; getTabAt returns null for any other index.
                this.tabLayout.getTabAt( extras.getInt( "TABID" ) ).select();
                extras.remove("TABID");
                // Removing the key and writing the extras back makes the tab choice one-time, so a
                // later onResume keeps whichever tab the user is on.
                getIntent().replaceExtras(extras);
            }
        }
    }
    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        viewPager.setCurrentItem( position );
        // Reuses the tab handler only to hide the keyboard; it ignores the tab id, so null is
        // passed.
        onTabChanged(null);

        // Index 1 is the storage page in AccountPagerAdapter.
        if (position == 1) {
            AnalyticsHolder.monitor.trackEvent(Event.SUBSCRIPTION_SCREEN, null);
        }

    }

    @Override
    public void onTabChanged(String tabId) {
        // Hides the keyboard for whichever view holds focus; if nothing is focused there is no
        // keyboard to close.
        View focus = this.getCurrentFocus();
        if ( focus != null ) {
            InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        if(quota!=null){
            outState.putString("quota", quota);
        }

    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isEditingPersonalInfo() {
        // Reports false until a fragment is set, then asks the most recently attached
        // personal-info fragment.
        return personalInfoFragment != null && personalInfoFragment.isInfoEditing();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up is handled here; key-down goes to the default handling. Consuming the up
        // event stops the default back action from also running, so exactly one of the discard
        // prompt or onBackPressed happens.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (accountController.hasUnsavedChanges()) {
                accountController.confirmDiscard();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow follows the same unsaved-changes rule as the back key.
            case android.R.id.home:
                if (accountController.hasUnsavedChanges()) {
                    accountController.confirmDiscard();
                } else {
                    onBackPressed();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // The pager can create new fragment instances when state is restored, so each attach
        // refreshes the reference that isEditingPersonalInfo reads.
        if (fragment instanceof AccountPersonalInfoFragment) {
            this.personalInfoFragment = (AccountPersonalInfoFragment) fragment;
        }
    }

    @Override
    public void onMessage(BusMessage message) {
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            showProfileUpdatedMessage();
        }
    }

    private void goBack() {
        onBackPressed();
    }

    @Override
    public void leaveScreen() {

        // runOnUiThread lets the controller call this from any thread; onBackPressed then runs on
        // the UI thread.
        runOnUiThread(() -> goBack());
    }

    public void showProfileUpdatedMessage() {
        Log.trace("AndroidAccountSettingsScreen", "_______________-------------------------______________________________");
        accountController.showMessage(strings.getString("accountsettings_update_profile_message"));
    }

    /**
     * getCount, getPageTitle and getItem must agree on the page order: 0 is personal info and 1 is
     * storage.
     */
    public class AccountPagerAdapter
            extends FragmentStatePagerAdapter {

        public AccountPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public CharSequence getPageTitle( int position ) {

            switch ( position ) {
                case 0:
                    return AndroidAccountSettingsScreen.this.strings.getString( "personal_info_title_fragment" );

                case 1:
                    return AndroidAccountSettingsScreen.this.strings.getString( "storage_title_fragment" );

                default:
                    // getCount is 2, so the pager asks only for positions 0 and 1.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem( int position ) {
            switch ( position ) {
                case 0:
                    // Returns a new instance each time; onAttachFragment picks up whichever
                    // instance is actually attached.
                    return new AccountPersonalInfoFragment();
                case 1:
                    return new AccountSettingsStorageFragment();
                default:
                    return null;
            }
        }
    }

    /**
     * Builds the launch intent for this screen; for example, newBuilder().withTabId(1) opens it on
     * the storage tab.
     */
    public static AccountSettingsScreenBuilder newBuilder(){
        return AccountSettingsScreenBuilder.of2(AndroidAccountSettingsScreen.class);
    }

    public static class AccountSettingsScreenBuilder extends IntentBuilder {

        protected AccountSettingsScreenBuilder(Class actualClass) {
            super(actualClass);
        }

        public static AccountSettingsScreenBuilder of2(Class actualClass){
            return new AccountSettingsScreenBuilder(actualClass);
        }

        public AccountSettingsScreenBuilder withTabId(int tabId){
            // Read once and then removed in onResume.
            extras.putInt("TABID", tabId);
            return this;
        }

    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID;
    }
}
