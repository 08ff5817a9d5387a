/*
 * Runs an ordered list of steps that launch activities one at a time, gathering results into a
 * shared map, then calls onComplete with the map after the last step or onCancel when a required
 * step's activity does not return RESULT_OK. start clears the map and runs step 0; each step's
 * action either leaves onActivityResult to move the flow on or asks through its StepContext to
 * advance at once. Steps are added before start, and the host forwards its onActivityResult calls
 * here.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Defines a navigable and extensible sequence of activities.
 */
public class StepFlow {

    private final Consumer<Map<String, Object>> onComplete;
    private final Consumer<Map<String, Object>> onCancel;

    private List<Step> steps = new ArrayList<>();
    private Map<String, Object> data = new HashMap<>();
    /**
     * -1 before start and after completion; onActivityResult ignores results while it is -1.
     */
    private int currentIndex = -1;

    public StepFlow(Consumer<Map<String, Object>> onComplete,
                    Consumer<Map<String, Object>> onCancel) {
        this.onComplete = onComplete;
        this.onCancel = onCancel;
    }

    private void advanceOrComplete() {
        // The index goes back to -1 after onComplete, so late results are ignored until start runs
        // again.
        if (isLastStep()) {
            onComplete.accept(data);
            currentIndex = -1;
        } else {
            runCurrentStep();
        }
    }

    private void runCurrentStep() {
        // Increments first, so from -1 the first call runs step 0; with no steps added, get(0)
        // throws IndexOutOfBoundsException.
        currentIndex += 1;
        StepContext ctx = new StepContext(this);
        steps.get(currentIndex).action.accept(ctx);
        // An advance request moves on as soon as the action returns, without an activity result;
        // with three steps, if step 0 requests it, step 1 runs at once.
        if (ctx.advanceRequested) advanceOrComplete();
    }

    private Step currentStep() {
        if (currentIndex == -1 || currentIndex >= steps.size()) {
            throw new IndexOutOfBoundsException("Cannot get the current Step instance: index out of bounds");
        }
        return steps.get(currentIndex);
    }

    private boolean isLastStep() {
        // With three steps index 2 is last; with no steps every index counts as last, since size -
        // 1 is -1.
        return currentIndex >= steps.size() - 1;
    }

    private void reset() {
        currentIndex = -1;
    }

    public void addStep(Step step) {
        steps.add(step);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentIndex == -1) return;
        Step previous = currentStep();
        // Results with other request codes are ignored, so each step's code must differ from other
        // launches the host makes.
        if (previous.requestCode != requestCode) return;
        if (resultCode == Activity.RESULT_OK) {
            // The step copies what it needs from the returned intent into the shared map.
            previous.intentFactory.accept(this.data, data);
        } else if (previous.isResultRequired()) {
            onCancel.accept(this.data);
            return;
        }
        advanceOrComplete();
    }

    public void start() {
        // Clears the data and restarts from step 0, even mid-run.
        this.data.clear();
        reset();
        runCurrentStep();
    }

    public static class Step {
        private final BiConsumer<Map<String, Object>, Intent> intentFactory;
        /**
         * Receives a fresh StepContext each time the step runs.
         */
        private final Consumer<StepContext> action;
        private final int requestCode;
        private final boolean resultRequired;

        public Step(BiConsumer<Map<String, Object>, Intent> intentFactory,
                    Consumer<StepContext> action,
                    int requestCode, boolean resultRequired) {
            this.intentFactory = intentFactory;
            this.action = action;
            this.requestCode = requestCode;
            this.resultRequired = resultRequired;
        }

        public boolean isResultRequired() {
            return resultRequired;
        }
    }

    public static class StepContext {

        private StepFlow flow;
        /**
         * Set by the action to advance without waiting for a result; read only after the action
         * returns.
         */
        private boolean advanceRequested;

        public StepContext(StepFlow flow) {
            this.flow = flow;
            this.advanceRequested = false;
        }

        public void next() {
            // Advances immediately, inside the action; an action uses either this or
            // setAdvanceRequested, since doing both advances twice.
            flow.advanceOrComplete();
        }

        public Map<String, Object> getData() {
            // The live map, not a copy: writes go straight into what onComplete receives.
            return flow.data;
        }

        public void setAdvanceRequested(boolean advanceRequested) {
            this.advanceRequested = advanceRequested;
        }
    }
}
