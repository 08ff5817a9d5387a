package app.purchase;

import static org.junit.Assert.assertTrue;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.subscription.model.Plan;
import com.gallavio.testsupport.SignedInApp;

import app.wiring.AppFactory;
import io.reactivex.Single;
import io.reactivex.observers.BaseTestConsumer.TestWaitStrategy;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchase check stays in force: buying a paid plan through the app's purchaser, against the
 * billing stand-in that answers unpaid, ends in the error state and leaves the account on its plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseChecksTest {

    @Test
    public void anUnpaidPurchaseOfAPaidPlanFailsAndTheAccountKeepsItsPlan() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            SubscriptionHandler subscriptions = new SubscriptionHandler(app.controller().getConfiguration());
            Plan premium = null;
            for (Plan plan : subscriptions.getAvailablePlans(true)) {
                if (plan.getPrice() > 0) {
                    premium = plan;
                }
            }
            Plan paid = premium;
            PurchaseViewModel model = new PurchaseViewModel(() -> Single.just(paid),
                    AppFactory.createPlanSubscriptionFactory(), AppFactory.createPlanNameMapper());
            PublishSubject<PurchaseAction> actions = PublishSubject.create();
            TestObserver<PurchaseState> states = model.states().test();
            model.bind(actions);
            states.awaitCount(3, TestWaitStrategy.SLEEP_10MS, 5000); // empty, loading, the plan offered
            actions.onNext(PurchaseAction.purchase());

            states.awaitCount(5, TestWaitStrategy.SLEEP_10MS, 5000); // loading, then the outcome
            assertTrue(states.values().toString(), states.values().get(4) instanceof PurchaseState.PurchaseStateError);
            assertTrue(app.get("subscription?action=get").contains("\"plan\":\"standard\""));
        }
    }
}
