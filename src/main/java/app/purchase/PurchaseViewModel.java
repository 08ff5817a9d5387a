/*
 * Offers one plan for purchase through the states relay. The relay starts at empty and is fed by
 * the chain that bind builds. First the plan is loaded: loading, then the plan's mapped name or an
 * error. Then each action fetches the plan again, buys it with a purchaser taken fresh from the
 * factory, and emits loading, then success or error. onCleared disposes the chain.
 */
package app.purchase;

import androidx.lifecycle.ViewModel;

import app.function.PlanFunction;

import com.gallavio.subscription.model.Plan;
import com.jakewharton.rxrelay2.BehaviorRelay;

import functional.Supplier;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Offers one plan for purchase: loads the plan when bound, then buys it on each purchase action.
 * The latest state is replayed to every new subscriber.
 */
public class PurchaseViewModel extends ViewModel {

    private final Supplier<Single<Plan>> planFetcher;
    private final Supplier<PlanFunction<Plan, Completable>> purchaserFactory;
    private final PlanFunction<Plan, String> planMapper;

    /**
     * The relay only takes values. Load and purchase errors are turned into error states before
     * they reach it, so one failed purchase does not end the chain.
     */
    private final BehaviorRelay<PurchaseState> states = BehaviorRelay.createDefault(PurchaseState.empty());
    private final CompositeDisposable disposables = new CompositeDisposable();

    public PurchaseViewModel(Supplier<Single<Plan>> planFetcher,
                             Supplier<PlanFunction<Plan, Completable>> purchaserFactory,
                             PlanFunction<Plan, String> planMapper) {
        this.planFetcher = planFetcher;
        this.purchaserFactory = purchaserFactory;
        this.planMapper = planMapper;
    }

    public Observable<PurchaseState> states() {
        return states;
    }

    /**
     * Actions are read once the plan has loaded; each one runs after the previous has finished.
     */
    public void bind(Observable<PurchaseAction> actions) {
        // Actions are subscribed only after loadPlan completes, and a failed load completes too
        // through onErrorReturn. concatMap makes a second action wait until the previous purchase
        // has emitted its last state.
        disposables.add(loadPlan()
                .concatWith(actions.concatMap(action -> purchasePlan()))
                .subscribe(states));
    }

    private Observable<PurchaseState> loadPlan() {
        return planFetcher.get()
                .map(plan -> PurchaseState.successMessage(planMapper.apply(plan)))
                .toObservable()
                .startWith(PurchaseState.loading())
                .onErrorReturn(PurchaseState::error);
    }

    private Observable<PurchaseState> purchasePlan() {
        // The plan is fetched again rather than reused from loadPlan. A successful purchase emits
        // loading, then success; a failed fetch or purchase emits loading, then error.
        return planFetcher.get()
                .flatMapCompletable(plan -> purchaserFactory.get().apply(plan))
                .andThen(Observable.just(PurchaseState.success()))
                .startWith(PurchaseState.loading())
                .onErrorReturn(PurchaseState::error);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // After this, states keeps its last value but gets no further updates.
        disposables.dispose();
    }
}
