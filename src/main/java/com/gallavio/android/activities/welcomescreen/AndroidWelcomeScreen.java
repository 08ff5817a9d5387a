/*
 * Runs the welcome screen activity. onCreate inflates the layout and fetches the message lookup
 * from the controller. It then inflates the handler-chosen controls into a stub, installs the
 * toolbar, and sets up the intro carousel with its dots indicator, first-run styling and logo
 * easter egg. screenModel has to be assigned before setupCarousel runs, because setupLogo passes
 * it to the easter-egg controller. Activity results are forwarded to the controls handler, and
 * every window focus change reapplies sticky immersive fullscreen flags.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AnalyticsHolder;
import carousel.CarouselAdapter;
import carousel.IntroPreferences;
import com.gallavio.analytics.constants.Event;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SendLogEasterEggController;
import com.gallavio.zefiro.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import messages.MessageLookup;
import ui.ToolbarHelper;
import welcome.WelcomeScreenHandler;

public class AndroidWelcomeScreen extends ScreenBasicFragmentActivity {

    /**
     * Only onPageSelected does any work; the other two callbacks are left empty on purpose.
     */
    private static class WelcomeSwipeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // nop
        }

        @Override
        public void onPageSelected(int position) {
            // Tracked once per onPageSelected call, whatever the position, so each change reported by the
            // pager counts as one swipe.
            AnalyticsHolder.monitor.trackEvent(Event.WELCOME_SCREEN_SWIPE, null);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // nop
        }
    }

    /**
     * Message lookup taken from the controller's source manager in onCreate; setupLogo reads it,
     * so it is null until that step of onCreate has run.
     */
    private MessageLookup screenModel;
    /**
     * Handler for the inflated control area; it stays null until setupControls runs, which is why
     * onActivityResult checks it before forwarding.
     */
    private WelcomeScreenHandler controls;

    /**
     * Connects the pager to the adapter and swipe listener, then binds the dots indicator to the
     * same pager. On first run it also shows the top shadow and restyles the second action. The
     * shadow is only ever made visible here and never hidden, so outside the first run its
     * visibility is whatever the layout gives it.
     */
    private void setupCarousel() {
        IntroPreferences introPreferences = new IntroPreferences(getApplicationContext());
        final ViewPager pager = findViewById(R.id.carousel_view);
        pager.setAdapter(new CarouselAdapter(this, introPreferences));
        pager.addOnPageChangeListener(new WelcomeSwipeListener());
        DotsIndicator indicator = findViewById(R.id.welcome_screen_dots_layout);
        indicator.setViewPager(pager);

        View topShadow = findViewById(R.id.welcome_screen_top_shadow);
        if (introPreferences.isFirstRun()) {
            topShadow.setVisibility(View.VISIBLE);
        }

        if (introPreferences.isFirstRun()) {
            TextView secondActionView = findViewById(R.id.welcomescreen_second_action);
            // The second action view is looked up and null-checked, so a layout without it skips
            // the restyling instead of failing.
            if (secondActionView != null) {
                secondActionView.setTextColor(Color.BLACK);
                // A white shadow with zero x and y offset outlines the black text; its radius is 3
                // converted by ViewUtils.dpToPixels for this activity.
                secondActionView.setShadowLayer(
                        ViewUtils.dpToPixels(3, this), 0, 0, Color.WHITE);
            }
        }

        // Runs last in carousel setup, after onCreate has already assigned screenModel.
        setupLogo();
    }

    /**
     * The handler picks the layout resource, which must be set on the ViewStub before inflate.
     * inflate replaces the stub with that layout and returns the new view, which the handler then
     * binds.
     */
    private void setupControls() {
        controls = WelcomeScreenHandler.create(this);
        ViewStub inflatable = findViewById(R.id.welcome_screen_controls_stub);
        inflatable.setLayoutResource(controls.getLayoutResId());
        controls.setupView(inflatable.inflate());
    }

    private void setupLogo() {
        View logo = findViewById(R.id.welcome_screen_logo);
        SendLogEasterEggController easterEggController =
                SendLogEasterEggController.create(screenModel, this);
        easterEggController.attachEasterEgg(logo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive while controls is still null go only to the superclass.
        if (controls != null) {
            controls.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds the content.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.actwelcomescreen);
        screenModel = Controller.getInstance().getSourceManager();
        setupControls();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupCarousel();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toolbar is attached to ToolbarHelper here, after onCreate has already made it the
        // support action bar.
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.attach(toolbar, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on focus gain and on focus loss alike. The flags hide the status bar and let it
        // reappear only briefly on a swipe, and reapplying them keeps the screen fullscreen
        // whenever focus returns.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WELCOME_SCREEN_ID;
    }
}
