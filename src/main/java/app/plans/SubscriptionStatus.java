/*
 * Reads the subscription from the repository, turns it into a premium flag, and stores the flag
 * and the premium "to" value in the configuration as a side effect of each read. An empty
 * repository result becomes false without touching the configuration.
 */
package app.plans;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.dal.subscription.SubscriptionProvider;
import com.gallavio.subscription.model.Premium;
import com.gallavio.subscription.model.Subscription;
import com.gallavio.subscription.model.SubscriptionAPIWrapper;

import functional.Supplier;
import io.reactivex.Single;

/**
 * Whether the user's subscription has premium enabled, read from the repository. The premium
 * values read are stored in the configuration, as SubscriptionHandler does; no subscription
 * means false.
 */
public class SubscriptionStatus implements Supplier<Single<Boolean>> {

    private final SubscriptionProvider repository;
    private final Configuration configuration;
    private final FeatureEnabledChecker featureChecker;

    public SubscriptionStatus(SubscriptionProvider repository, Configuration configuration,
                              FeatureEnabledChecker featureChecker) {
        this.repository = repository;
        this.configuration = configuration;
        this.featureChecker = featureChecker;
    }

    @Override
    public Single<Boolean> get() {
        // toSingle(false) only covers the empty case; storePremium is then not called, so earlier
        // stored values stay. An error from the repository reaches the caller as an error.
        return repository.getSubscription()
                .map(this::storePremium)
                .toSingle(false);
    }

    private Boolean storePremium(SubscriptionAPIWrapper wrapper) {
        // Missing data, a missing subscription and a missing premium each lead to "not enabled".
        Subscription subscription = wrapper.getData() == null ? null : wrapper.getData().getSubscription();
        Premium premium = subscription == null ? null : subscription.getPremium();
        // A null getEnabled counts as false through Boolean.TRUE.equals.
        boolean enabled = premium != null && Boolean.TRUE.equals(premium.getEnabled());
        // Written on every read that finds a wrapper, so a false result replaces an earlier true.
        configuration.setSubscriptionPremiumEnabled(enabled);
        // Without premium an empty string is stored; with premium, getTo is stored as returned.
        configuration.setSubscriptionPremiumTo(premium == null ? "" : premium.getTo());
        return enabled;
    }
}
