/*
 * Loads subscription plans and chooses one to promote. refreshPromotedPlan queries
 * "subscription/plan" through SapiHandler on the io scheduler, parses the result into
 * PlansAPIWrapper and puts it into the Controller's notifier under the same key. fetchPlans reads
 * that key asynchronously through the notifier. getPromotedPlan picks the single highest-value
 * active plan, and getAvailablePlans lists active plans without the NA message code. The filters
 * read Controller customization each time they run, not once at construction.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PromotionPolicy;
import com.gallavio.json.JsonParserImpl;
import org.json.JSONObject;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.subscription.model.PlansWrapper;
import com.gallavio.util.Logger;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class PromotedPlanRepository {

    private SapiHandler sapiHandler;

    /**
     * Drops plans for which hasNaMessage is true.
     */
    private final Predicate<? super Plan> notNaFilter = plan -> !hasNaMessage(plan);

    /**
     * Only plans with a non-null value above zero can be promoted; null, 0 and negative values are
     * excluded.
     */
    private Predicate<? super Plan> hasBusinessValueFilter = plan ->
            plan.getBusinessvalue() != null && plan.getBusinessvalue() > 0;

    /**
     * The customization setting is read for each plan tested.
     */
    private Predicate<? super Plan> activeFilter = plan -> {
        if(Controller.getInstance().getCustomization().areAllPlansActivatable()) {
            // Every plan counts as active when this setting is on
            return true;
        }
        return plan.getActivateable();
    };

    /**
     * Unwraps the response to its plan list; the Maybe can complete empty.
     */
    private Maybe<List<Plan>> fetchPlans() {
        return Controller.getInstance().getNotifier()
                .getAsync("subscription/plan", PlansAPIWrapper.class)
                .map(response -> (response.getData().getPlans()));
    }

    private boolean hasNaMessage(Plan plan) {
        return "NA-000".equals(plan.getMessagecode());
    }

    /**
     * Errors are logged and then swallowed by onErrorComplete, so subscribers always see
     * completion. The parsed plans are stored only when the response has no error and carries
     * data; otherwise nothing is put.
     */
    public Completable refreshPromotedPlan() {
        return Completable.fromAction(() -> {
            JSONObject result = getSapiHandler().query("subscription/plan", "get", (Vector) null, (Hashtable) null, (JSONObject) null, "GET");
            Logger.debug("PromotedPlanRepository", "plans from server: " + result.toString());
            BaseApiWrapper<PlansWrapper> wrap = (PlansAPIWrapper) JsonParserImpl.createDefault().fromJson(result.toString(), PlansAPIWrapper.class);
            if (wrap.getError() == null && wrap.getData() != null) {
                storePlans(wrap);
            }
        }).doOnError((Consumer<Throwable>) e -> { Logger.error("PromotedPlanRepository", "Error fetching subscriptions to select promoted plan", e); })
        .onErrorComplete()
        .subscribeOn(Schedulers.io());
    }

    public Maybe<Plan> getPromotedPlan() {
        return this.fetchPlans()
                .flatMap((Function<List<Plan>, MaybeSource<? extends Plan>>) this::selectPromotedPlan);

    }

    public SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().createCredentialsHandler());
        }
        return sapiHandler;
    }

    /**
     * An empty fetch becomes an empty list, and plan order from the response is kept.
     */
    public Single<List<Plan>> getAvailablePlans() {
        return fetchPlans()
                .defaultIfEmpty(Arrays.asList())
                .flatMapObservable(Observable::fromIterable)
                .filter(activeFilter)
                .filter(notNaFilter)
                .toList();
    }

    private void storePlans(BaseApiWrapper<PlansWrapper> wrap) {
        Controller.getInstance().getNotifier().put("subscription/plan", wrap);
    }

    /**
     * Values 5, 9, 9 hit the tie branch and return Maybe.empty(); values 5, 9 select the plan worth 9.
     */
    protected Maybe<Plan> selectPromotedPlan(final List<Plan> plans) {
        // blockingGet is safe here because the source is an in-memory list.
        List<Plan> filteredPlans = Observable.fromIterable(plans)
                .filter(activeFilter)
                .filter(hasBusinessValueFilter)
                .toList()
                .blockingGet();
        if (filteredPlans.size() == 0) {
            return Maybe.empty();
        }

        // Sorting ascending and then reversing puts the highest value first: 3, 7, 5 becomes 3, 5,
        // 7 and then 7, 5, 3.
        Collections.sort(filteredPlans, (plan1, plan2) -> plan1.getBusinessvalue().compareTo(plan2.getBusinessvalue()));
        Collections.reverse(filteredPlans);

        // A tie for the top value returns Maybe.empty() rather than picking one of the tied plans.
        if (filteredPlans.size() > 1 && filteredPlans.get(0).getBusinessvalue().equals(filteredPlans.get(1).getBusinessvalue())) {

            return Maybe.empty();
        } else {
            Plan promotedPlan = filteredPlans.get(0);
            Logger.debug("PromotedPlanRepository", "promoted plan is " + promotedPlan.getName());

            // With an active promotion the top plan is returned even if it carries the NA message
            // code.
            if (PromotionPolicy.isPromotionActive()) {
                return Maybe.just(promotedPlan);
            }

            if (hasNaMessage(promotedPlan)) {
                Logger.debug("PromotedPlanRepository", "We are already in the promoted plan, returning empty");
                return Maybe.empty();
            }

            return Maybe.just(promotedPlan);
        }
    }

    /**
     * A concrete subclass gives the parser and getAsync a class whose generic superclass fixes the
     * data type to PlansWrapper.
     */
    static class PlansAPIWrapper extends BaseApiWrapper<PlansWrapper> {

    }
}
