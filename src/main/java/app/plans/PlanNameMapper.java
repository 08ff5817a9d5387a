package app.plans;

import app.function.PlanFunction;

import com.gallavio.subscription.model.Plan;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

/**
 * A plan's name for display: its display name, else the message keyed by its name.
 */
public final class PlanNameMapper {

    private PlanNameMapper() {
    }

    public static PlanFunction<Plan, String> create(MessageLookup localization) {
        return plan -> StringUtils.isNullOrEmpty(plan.getDisplayname())
                ? localization.getMessage(plan.getName())
                : plan.getDisplayname();
    }
}
