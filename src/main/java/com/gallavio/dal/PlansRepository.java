/*
 * Fetches subscription plans from the server and caches the parsed response in the notifier store
 * under "subscription/plan"; every reader works from that cached copy, so readers see no plans
 * until something has been stored there. getPlansList keeps activatable plans that are not
 * "NA-000", getNaPlan returns the single "NA-000" plan, and getPromotedPlan picks the activatable
 * plan with a strictly highest positive business value. Refresh errors are logged and swallowed.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.json.JsonParserImpl;
import org.json.JSONObject;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.subscription.model.PlansWrapper;
import com.gallavio.util.LogUtils;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A repository for the plans API
 * Repository for Plan entities.
 */

public class PlansRepository implements PromotedPlanProvider {

    private SapiHandler sapiHandler;


    /**
     * Compares the boxed business values directly, so plans with a null value must be dropped
     * first, as selectPromotedPlan does with hasPositiveValueFilter.
     */
    private static int compareByBusinessValue(Plan a, Plan b) {
        return a.getBusinessvalue().compareTo(b.getBusinessvalue());
    }

    private static String promotedPlanMessage(Plan promoted) {
        return "promoted plan is " + promoted.getName();
    }

    private static String plansResponseMessage(JSONObject response) {
        return "plans from server: " + response.toString();
    }

    private static String fetchErrorMessage() {
        return "Error fetching subscriptions to select promoted plan";
    }

    private static String alreadyPromotedMessage() {
        return "We are already in the promoted plan, returning empty";
    }

    private static void logFetchError(Throwable t) throws Exception {
        LogUtils.errorLazy("PlansRepository", () -> fetchErrorMessage(), t);
    }

    private static List extractPlans(PlansAPIWrapper apiWrapper) throws Exception {
        return apiWrapper.getData().getPlans();
    }

    private static boolean hasPositiveBusinessValue(Plan p) throws Exception {
        return p.getBusinessvalue() != null && p.getBusinessvalue() > 0;
    }

    private static boolean isActivatable(Plan p) throws Exception {
        // The customization flag overrides each plan's own activatable field, letting every plan
        // through.
        if (Controller.getInstance().getCustomization().areAllPlansActivatable()) {
            return true;
        }
        return p.getActivateable() ? true : false;
    }

    private void storePlans(BaseApiWrapper<PlansWrapper> plansWrapper) {
        Controller.getInstance().getNotifier().put("subscription/plan", plansWrapper);
    }

    private Maybe<List<Plan>> loadPlansFromStore() {
        return Controller.getInstance().getNotifier()
                .getAsync("subscription/plan", PlansAPIWrapper.class).map((PlansAPIWrapper p) -> extractPlans(p));
    }

    private SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().createCredentialsHandler());
        }
        return sapiHandler;
    }

    // The "NA-000" plan marks an account that cannot be upgraded
    private boolean isNaPlan(Plan plan) {
        return "NA-000".equals(plan.getMessagecode());
    }

    private void fetchPlansFromServer() throws Exception {
        // Plain GET on the plans endpoint with no parameters; the raw response is logged lazily at
        // debug level.
        JSONObject response = getSapiHandler().executeRequest("subscription/plan", "get", null, null, null, "GET");
        LogUtils.debugLazy("PlansRepository", () -> plansResponseMessage(response));
        PlansAPIWrapper wrapper;
        wrapper = JsonParserImpl.createDefault().fromJson(response.toString(), PlansAPIWrapper.class);
        // Only a response with no error and non-null data replaces the cache; otherwise the
        // previously stored plans stay.
        if(wrapper.getError()==null&&wrapper.getData()!=null){
            storePlans(wrapper);
        }
    }

    private boolean isAvailablePlan(Plan p) throws Exception {
        return !isNaPlan(p);
    }

    /**
     * The filters are kept as fields so getPlansList and selectPromotedPlan apply the same
     * predicates.
     */
    private final Predicate<? super Plan> notNaFilter = this::isAvailablePlan;

    private final Predicate<? super Plan> hasPositiveValueFilter = PlansRepository::hasPositiveBusinessValue;
    private final Predicate<? super Plan> activatableFilter = PlansRepository::isActivatable;

    @Override
    public Maybe<Plan> getPromotedPlan() {
        return loadPlansFromStore().flatMap(this::selectPromotedPlan);
    }

    public Completable refreshPlans() {
        // Errors are logged and then completed away, so refreshPlans always completes normally;
        // the request runs on the io scheduler.
        return Completable.fromAction(this::fetchPlansFromServer)
                .doOnError(PlansRepository::logFetchError)
                .onErrorComplete()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Accessor methods for specific plans
     */
     public Single<List<Plan>> getPlansList() {
        // An empty load becomes an empty list; the activatable filter runs first, then NA plans
        // are removed.
        return loadPlansFromStore().defaultIfEmpty(Arrays.asList(new Plan[0]))
                .flatMapObservable(Observable::fromIterable)
                .filter(activatableFilter)
                .filter(notNaFilter)
                .toList();
    }

    protected Maybe<Plan> findNaPlan(List<Plan> plans) {
        // blockingGet returns at once because the source is an in-memory list.
        List<Plan> naPlans = Observable.fromIterable(plans)
                .filter(this::isNaPlan)
                .toList()
                .blockingGet();
        // Exactly one NA plan counts; zero or several give an empty result.
        if (naPlans.size() == 1) {
            return Maybe.just(naPlans.get(0));
        } else {
            return Maybe.empty();
        }
    }

    public Maybe<Plan> getNaPlan() {
        return loadPlansFromStore().flatMap(this::findNaPlan);
    }

    protected Maybe<Plan> selectPromotedPlan(List<Plan> plans) {
        List<Plan> availablePlans = Observable.fromIterable(plans)
                .filter(activatableFilter)
                .filter(hasPositiveValueFilter)
                .toList()
                .blockingGet();

        if (availablePlans.size() == 0) {
            return Maybe.empty();
        }
        // Sorting ascending and then reversing gives descending order: values 5, 9, 3 become 9, 5,
        // 3, so the 9 plan leads.
        Collections.sort(availablePlans, (a, b) -> compareByBusinessValue(a, b));
        Collections.reverse(availablePlans);

        if (availablePlans.size() > 1) {
            // equals compares the boxed values numerically; if the top two both have 9, no plan is
            // promoted.
            if (availablePlans.get(0).getBusinessvalue()
                    .equals(availablePlans.get(1).getBusinessvalue())) {
                // two plans with the same business value, can't promote any
                return Maybe.empty();
            }
        }

        Plan result = availablePlans.get(0);

        LogUtils.debugLazy("PlansRepository", () -> promotedPlanMessage(result));

        // An upgradable account always gets the top plan; otherwise the top plan is returned
        // unless it is the NA plan, which yields empty.
        if (new SubscriptionHelper().isAccountUpgradable()) {
            return Maybe.just(result);
        } else {
            if (isNaPlan(result)) {
                LogUtils.debugLazy("PlansRepository", () -> alreadyPromotedMessage());
                return Maybe.empty();
            } else {
                return Maybe.just(result);
            }
        }
    }

    /**
     * Concrete subclass gives the parser and the store a class literal for
     * BaseApiWrapper<PlansWrapper>.
     */
    static class PlansAPIWrapper extends BaseApiWrapper<PlansWrapper> {
    }

}
