package app.plans;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.subscription.model.Plan;

import java.util.List;

import functional.Supplier;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * The plan offered for purchase: the first plan the server lists for ordering. Fails when the
 * server lists none.
 */
public class PlanFetcher implements Supplier<Single<Plan>> {

    private final SubscriptionHandler subscriptionHandler;

    public PlanFetcher(SubscriptionHandler subscriptionHandler) {
        this.subscriptionHandler = subscriptionHandler;
    }

    @Override
    public Single<Plan> get() {
        return Single.fromCallable(this::fetchPlan).subscribeOn(Schedulers.io());
    }

    private Plan fetchPlan() throws Exception {
        List<Plan> plans = subscriptionHandler.getAvailablePlans(true);
        if (plans == null || plans.isEmpty()) {
            throw new IllegalStateException("no plan available");
        }
        return plans.get(0);
    }
}
