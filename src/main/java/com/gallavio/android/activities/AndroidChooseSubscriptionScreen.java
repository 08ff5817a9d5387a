/*
 * Subscription-choice screen: shows the user's current plan as a list header above the available
 * plans, and turns taps into calls on ChooseSubscriptionScreenController. onCreate builds that
 * controller with handlers, a signup tracker and a plan-update factory, then asks it to load
 * subscriptions. Plans arrive through showPlans, which moves rendering onto the UI thread.
 * updateSubscriptionView fills the header according to plan period, media customization, plan type
 * and shareability, attaches the adapter, replaces the progress view with the list, and starts the
 * action for a plan named in the intent.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.account.RoleHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.DateUtils;
import com.gallavio.zefiro.R;

import account.ItemDetails;

import app.wiring.AppFactory;
import app.wiring.LinkSpans;

import app.screen.PlansView;

import messages.MessageLookup;

import java.util.Calendar;
import java.util.Vector;

public class AndroidChooseSubscriptionScreen extends BaseActivity implements PlansView {

    /**
     * Localized strings from AppInitializer, used for every label on this screen.
     */
    private MessageLookup strings;

    private Customization customization;

    /**
     * Intent action: "postTAndC" shows the continue button and "paymentRequired" shows the payment
     * notice; it may be null.
     */
    private String action;

    /**
     * Inflated once in onCreate and filled later in updateSubscriptionView, where it becomes the
     * list header.
     */
    private View currentPlanView;

    private ChooseSubscriptionScreenController subscriptionController;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the controller that onCreate created.
        subscriptionController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer initializer = AppInitializer.getInstance();
        strings = initializer.getLocalization();
        customization = initializer.getCustomization();
        action = getIntent().getAction();
        // Inflated without a parent because it is later attached as a ListView header.
        currentPlanView = getLayoutInflater().inflate(R.layout.subscription_item_current, null);
        setContentView(R.layout.actchoosesubscription);
        setTitle(strings.getString("choosesubscription_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Controller controller = initializer.getController();
        subscriptionController = new ChooseSubscriptionScreenController(
                controller,
                this,
                action,
                new SubscriptionHandler(controller.getConfiguration()),
                new RoleHandler(controller.getConfiguration()),
                AppFactory.createSignupStateTracker(getApplicationContext()),
                AppFactory.createPlanUpdateFactory(this)
        );
        // Called only after the controller is fully built with all its collaborators.
        subscriptionController.loadSubscriptions();

        Button button = findViewById(R.id.choosesubscription_btncontinue);
        button.setOnClickListener(v -> onContinueClicked(v));
        // The continue button is visible only when the action is "postTAndC"; a null action hides
        // it.
        button.setVisibility("postTAndC".equals(action) ? View.VISIBLE : View.GONE);
    }

    private void onContinueClicked(View view) {
        // Continue triggers controller action 4.
        subscriptionController.runAction(4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home arrow acts like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showPlans(Vector<Plan> plans, ItemDetails current, boolean defaultPlanType) {
        // Hops onto the UI thread because the update touches views; runOnUiThread runs at once if
        // already on that thread.
        runOnUiThread(() -> updateSubscriptionView(current, defaultPlanType, plans));
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    private void onUnsubscribeClicked(ItemDetails current, View v) {
    	// The renewal link in the default-plan-type branch passes the current plan to
    	// processPlanSelection.
    	subscriptionController.processPlanSelection(current.getPlan());
    }

    private void onRenewClicked(ItemDetails current, View view) {
        // Type "active" maps to action 6, and any other type maps to 7.
        int event = (current.getType().equals("active"))
                ? 6
                : 7;
        subscriptionController.runAction(event);
    }

    private void updateSubscriptionView(ItemDetails currentPlan,
                                        boolean defaultPlanType,
                                        Vector<Plan> plans) {
        TextView paymentRequiredText = findViewById(R.id.choosesubscription_paymentRequired);
        // The notice is shown only for the "paymentRequired" action; the null check keeps a null
        // action from throwing.
        if (action != null && action.equals("paymentRequired")) {
            paymentRequiredText.setText(strings.getString("choosesubscription_lblPaymentRequired"));
            paymentRequiredText.setVisibility(View.VISIBLE);
        }
        ListView listView = findViewById(R.id.subscriptions_list);
        if(currentPlan != null && currentPlan.getPlan() != null) {
            // setCurrentPlan runs before the notice text is replaced with its placeholder-filled
            // form. The replacement happens even if the notice was not made visible above.
            subscriptionController.setCurrentPlan(currentPlan.getPlan());
            
            paymentRequiredText.setText(
                        subscriptionController
                                .fillCurrentPlanPlaceholders(
                                        strings.getString("choosesubscription_lblPaymentRequired")
                                )
            );

            TextView currentLabel = (TextView) currentPlanView.findViewById(R.id.choosesubscription_lblcurrentLabel);
            TextView currentPlanTitle = (TextView) currentPlanView.findViewById(R.id.choosesubscription_lblcurrentplan_title);
            TextView currentPlanDescription = (TextView) currentPlanView.findViewById(R.id.choosesubscription_lblcurrentplan_description);
            currentLabel.setText(strings.getString("choosesubscription_lblCurrentLabel"));
            currentPlanTitle.setText(currentPlan.getPlan().getDisplayname());
            LinkSpans.setHtmlText(currentPlanDescription, currentPlan.getPlan().getDescription());

            // The value of getName() is treated as the expiration date string and parsed below.
            String expiration = currentPlan.getName();

            // Expiration details appear only when that value exists and the period isn't
            // "forever"; otherwise the whole expiration layout is hidden.
            if (expiration != null && !currentPlan.getPlan().getPeriod().equals("forever")) {
                TextView unsubscribe = (TextView) currentPlanView.findViewById(R.id.choosesubscription_lblUnsubscribe);

                Calendar calendar = DateUtils.parseDate(expiration);
                // The parsed date is passed to formatShortDate as milliseconds since the epoch to get
                // the text shown.
                String formattedDate = strings.formatShortDate(calendar.getTime().getTime());
                ((TextView) currentPlanView.findViewById(R.id.choosesubscription_lblexpiration)).setText(formattedDate);
                TextView labelExpiration = ((TextView) currentPlanView
                        .findViewById(R.id.choosesubscription_lblexpirationText));

                // The unsubscribe or renewal link is only offered when media is enabled in the
                // customization.
                if (customization.isMediaEnabled()) {
                    // For the default plan type, the label reads as expired. The link shows only
                    // if the current plan isn't the default plan, reading enable-renewal when it
                    // is shareable and renew when it isn't.
                    if(defaultPlanType) {
                        labelExpiration.setText(strings.getString("choosesubscription_lblExpired"));
                        if (!currentPlan.isDefaultPlan()) {
                            String unsubscribeText = currentPlan.isShareable()
                                    ? strings.getString("choosesubscription_lblEnable_renewal")
                                    : strings.getString("choosesubscription_lblRenew");

                            SpannableString spanString = new SpannableString(unsubscribeText);
                            // The underline spans the whole text so the label looks like a link.
                            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                            unsubscribe.setText(spanString);
                            unsubscribe.setOnClickListener(v -> onUnsubscribeClicked(currentPlan, v));
                            unsubscribe.setVisibility(View.VISIBLE);
                        } else {
                            unsubscribe.setVisibility(View.GONE);
                        }
                    } else {
                        // For a shareable plan, an "active" type gets the cancel-renewal text and
                        // leaves the label unchanged. Any other type gets the expiration label and
                        // the enable-renewal text.
                        if (currentPlan.isShareable()) {
                            String cancelText;
                            if (currentPlan.getType().equals("active")) {
                                cancelText = strings.getString("choosesubscription_lblCancel_renewal");
                            } else {
                                labelExpiration.setText(strings.getString("choosesubscription_lblExpiration"));
                                cancelText = strings.getString("choosesubscription_lblEnable_renewal");
                            }
                            // A "payment_required" plan shows neither the date nor its label.
                            if ("payment_required".equals(currentPlan.getType())) {
                                currentPlanView.findViewById(R.id.choosesubscription_lblexpiration)
                                        .setVisibility(View.GONE);
                                currentPlanView.findViewById(R.id.choosesubscription_lblexpirationText)
                                        .setVisibility(View.GONE);
                            }
                            SpannableString spanString = new SpannableString(cancelText);
                            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                            unsubscribe.setText(spanString);
                            // Taps go to onRenewClicked, which picks the action from the plan's
                            // type.
                            unsubscribe.setOnClickListener(v -> onRenewClicked(currentPlan, v));
                            unsubscribe.setVisibility(View.VISIBLE);
                        } else {
                            // A plan that isn't shareable shows the expiration label and no link.
                            labelExpiration.setText(strings.getString("choosesubscription_lblExpiration"));
                            unsubscribe.setVisibility(View.GONE);
                        }
                    }
                } else {
                    unsubscribe.setVisibility(View.GONE);
                }
             }
        else {
            // Covers a missing date or a "forever" period.
            currentPlanView.findViewById(R.id.choosesubscription_layexpiration)
                    .setVisibility(View.GONE);
        }

        // The header is added only inside this branch, so with no current plan the list has no
        // header.
        listView.addHeaderView(currentPlanView);
    }

        // Once the adapter is set, the progress layout is hidden and the subscription container is
        // shown.
        listView.setAdapter(new PlanAdapter(plans, subscriptionController));
        ((LinearLayout) findViewById(R.id.choosesubscription_layprogress)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.choosesubscription_laysubcontainer)).setVisibility(View.VISIBLE);

        // A "plan" extra triggers action 1 for that plan name after the list is shown.
        if (getIntent().getExtras() != null) {
            String planToPurchase = getIntent().getExtras().getString("plan");
            if (planToPurchase != null) {
                subscriptionController.runActionForPlanName(1,
                        planToPurchase);
            }
        }
    }

    /**
     * Plans are shown from the Vector passed in; the item id is simply the position.
     */
    protected static class PlanAdapter extends BaseAdapter {

        ChooseSubscriptionScreenController controller;
        Vector<Plan> plans;

        public PlanAdapter(Vector<Plan> plans, ChooseSubscriptionScreenController controller) {
            super();
            this.controller = controller;
            this.plans = plans;
        }

        @Override
        public Plan getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is rebound rather than inflated again.
            view = (view != null) ? view : createItemView(parent);
            bindPlanView(view, getItem(position));
            return view;
        }

        private void bindPlanView(View view, Plan item) {
            TextView name = (TextView) view.findViewById(R.id.subscriptions_item_available_display_name);
            TextView description = (TextView) view.findViewById(R.id.subscriptions_item_available_description);
            Button chooseButton = (Button) view.findViewById(R.id.subscriptions_item_available_choose);
            name.setText(item.getDisplayname());
            LinkSpans.setHtmlText(description, item.getDescription());
            // The click listener is set again on every bind, so a recycled row always sends the
            // plan now at its position.
            chooseButton.setOnClickListener(c -> onChooseClicked(item, c));
        }

        private View createItemView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subscription_item_available, parent, false);
        }

        private void onChooseClicked(Plan plan, View v) {
            // A choice is forwarded straight to the controller with the plan object.
            controller.onPlanChosen(plan);
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }
}
