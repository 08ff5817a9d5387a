/*
 * Shows a promoted subscription plan with its title, HTML description and feature list, an
 * activate button and a button for other subscription options. While resumed, it subscribes to the
 * PromotedPlanScreenController's update stream, drops consecutive equal updates and renders on the
 * main thread; onPause disposes the subscription. Each render hides the state views and shows the
 * one matching the update's status. Activating opens the external subscription page when
 * SubscriptionHelper reports one, or otherwise starts an in-app plan change through
 * ChooseSubscriptionScreenController.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import account.ItemDetails;

import app.analytics.AnalyticsHolder;
import app.wiring.AppFactory;
import app.wiring.LinkSpans;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PromotedPlanScreenController;
import com.gallavio.client.controller.PromotedPlanScreenUpdate;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import app.screen.PlansView;

import schedulers.MainThreadScheduler;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.disposables.Disposable;

import common.Optional;

import java.util.List;
import java.util.Vector;

public class AndroidPromotedPlanScreen extends ScreenBasicFragmentActivity implements PlansView {
    /**
     * Created in onCreate; each onResume subscribes to its updates again.
     */
    private PromotedPlanScreenController planPresenter;
    private ListView featureList;
    /**
     * Live only between onResume and onPause; onPause disposes it and sets it to null so a paused
     * screen receives no renders.
     */
    private Disposable screenUpdatesSubscription;

    @Override
    public void close() {
        finish();
    }

    /**
     * Click handler for the other-solutions button; the click event itself is ignored.
     */
    private void openOtherSolutions(Object __) throws Exception {
        SubscriptionHelper.getInstance().openSubscription(Optional.of(this));
    }

    // From PlansView
    @Override
    public void showPlans(Vector planIds, ItemDetails currentPlanDetails, boolean couponSupported) {
        // Not needed here;
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_promoted_plan);
        planPresenter = new PromotedPlanScreenController();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        featureList = (ListView)findViewById(R.id.list_promoted_plan_features);
        // Each click opens the subscription options; errors are passed to RxUtils.LOG_ERROR.
        RxView.clicks(findViewById(R.id.btn_promoted_plan_other_solutions))
                .subscribe(w -> {
                    openOtherSolutions(w);
                }, RxUtils.LOG_ERROR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
        // distinctUntilChanged skips an update equal to the previous one, so the same state is not
        // rendered twice in a row. observeOn moves rendering to the main thread because it touches
        // views.
        screenUpdatesSubscription = planPresenter.screenUpdates()
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(
                        this::renderUpdate,
                        RxUtils.LOG_ERROR
                );
    }

    @Override
    protected void onPause() {
        // The null check covers a pause with no active subscription.
        if (screenUpdatesSubscription != null) {
            screenUpdatesSubscription.dispose();
            screenUpdatesSubscription = null;
        }
        super.onPause();
    }

    /**
     * For any status other than LOADING, NO_CONNECTION or ERROR, the plan is filled in and the
     * container shown. The other-solutions button is visible only when the update is promoted.
     */
    private void renderUpdate(PromotedPlanScreenUpdate screenUpdate) {
        hideAll();
        switch(screenUpdate.getStatus()) {
            case LOADING:
                setLoadingVisible(true);
                break;
            case NO_CONNECTION:
                setNoConnectionVisible(true);
                break;
            case ERROR:
                setErrorVisible(true);
                break;
            default:
                setOtherSolutionsVisible(screenUpdate.isPromoted());
                showPlan(screenUpdate);
                setContainerVisible(true);
                break;

        }
    }

    /**
     * Leaves the other-solutions button alone; renderUpdate sets it only in the content case.
     */
    private void hideAll() {
        setContainerVisible(false);
        setNoConnectionVisible(false);
        setLoadingVisible(false);
        setErrorVisible(false);
    }

    private void setErrorVisible(boolean visible) {
        findViewById(R.id.promoted_plan_error).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setLoadingVisible(boolean visible) {
        findViewById(R.id.promoted_plan_loading).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNoConnectionVisible(boolean visible) {
        findViewById(R.id.promoted_plan_no_connection).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setOtherSolutionsVisible(boolean visible) {
        findViewById(R.id.btn_promoted_plan_other_solutions).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setContainerVisible(boolean visible) {
        findViewById(R.id.promoted_plan_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Fills the description as HTML with links, then the title, the activate button's handler and
     * the feature list, all from this one update.
     */
    private void showPlan(PromotedPlanScreenUpdate screenUpdate) {
        TextView promotedPlanDescription = (TextView) findViewById(R.id.txt_promoted_plan_description);
        LinkSpans.setHtmlText(promotedPlanDescription, screenUpdate.getDescription());

        Button promotedPlanButton = (Button) findViewById(R.id.btn_promoted_plan_activate);
        TextView promotedPlanTitle = (TextView) findViewById(R.id.txt_promoted_plan_upgrade_title);
        promotedPlanTitle.setText(screenUpdate.getTitle());

        Controller controller = Controller.getInstance();
        // A new subscription controller is built for each rendered update, bound to this screen as
        // its PlansView with the "updatePlan" key.
        ChooseSubscriptionScreenController subscriptionController = new ChooseSubscriptionScreenController(
                controller,
                this,
                "updatePlan",
                new SubscriptionHandler(controller.getConfiguration()),
                new RoleHandler(controller.getConfiguration()),
                AppFactory.createSignupStateTracker(getApplicationContext()),
                AppFactory.createPlanUpdateFactory(this)
        );
        RxView.clicks(promotedPlanButton)
                .subscribe(x -> onActivateClicked(subscriptionController, screenUpdate, x), RxUtils.LOG_ERROR);

        featureList.setAdapter(new FeatureListAdapter(screenUpdate.getFeatures()));
    }

    /**
     * Tracks the activation event first, then prefers the external subscription link; without one,
     * the update's plan is changed through the subscription controller.
     */
    private void onActivateClicked(ChooseSubscriptionScreenController subscriptionController,
                                   PromotedPlanScreenUpdate screenUpdate, Object __) throws Exception {
        SubscriptionHelper subscriptionHelper = SubscriptionHelper.getInstance();
        AnalyticsHolder.monitor.trackEvent(Event.ACTIVATE_PROMOTED_SCREEN, null);
        if(subscriptionHelper.isExternalLinkAvailable()) {
            subscriptionHelper.openSubscription(Optional.of(this));
        } else {
            subscriptionController.executePlanChange(screenUpdate.getPlan());
        }
    }

    /**
     * Adapter over the update's feature list; rows are reused through the recycled view parameter.
     */
    private class FeatureListAdapter extends BaseAdapter {
        private final List<PromotedPlanScreenUpdate.VisibleFeature> features;

        public FeatureListAdapter(List<PromotedPlanScreenUpdate.VisibleFeature> features) {
            this.features = features;
        }

        @Override
        public PromotedPlanScreenUpdate.VisibleFeature getItem(int i) {
            return features.get(i);
        }

        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public long getItemId(int pos) {
            // Item ids are the feature's hashCode, not its position.
            return getItem(pos).hashCode();
        }

        @Override
        public View getView(int pos, View view, ViewGroup container) {
            // Inflates a row only when no recycled view is given; attachToRoot false leaves adding
            // the row to the ListView.
            if(view == null) {
                view = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.lay_feature_description, container, false);
            }
            TextView description = (TextView) view.findViewById(R.id.feature_description_subtitle);
            PromotedPlanScreenUpdate.VisibleFeature feature = getItem(pos);
            description.setText(feature.getDescription());
            TextView name = (TextView) view.findViewById(R.id.feature_description_title);
            name.setText(feature.getName());
            ImageView icon = (ImageView) view.findViewById(R.id.feature_description_image);
            icon.setImageResource(getIconResource(feature.getIcon()));
            return view;
        }

        /**
         * Maps each listed icon value to a fixed image resource id; any icon not listed gets the
         * default branch's id.
         */
        private int getIconResource(PromotedPlanScreenUpdate.VisibleFeature.Icon icon) {
            switch(icon) {
                case ANTIVIRUS: return 2131232607;
                case BACKUP: return 2131232615;
                case COLLAGE: return 2131232608;
                case DESKTOP: return 2131232609;
                case EDIT_PICTURES: return 2131232610;
                case FACES: return 2131232611;
                case LIMITED_STORAGE: return 2131232616;
                case MONTAGES: return 2131232612;
                case SECURELINK: return 2131232614;
                case TAGGING: return 2131232617;
                case TRANSCODING: return 2131232618;
                case UNLIMITED_STORAGE: return 2131232619;
                case VERSIONING: return 2131232620;
                case VIEWANDEDIT: return 2131232621;
                default:
                    return 2131232613;
            }
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID;
    }
}
