package app.schedule;

import io.reactivex.Scheduler;
import io.reactivex.exceptions.Exceptions;

import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.functions.Function;

/**
 * Optional hooks that replace or wrap schedulers. Each hook is read once into a local so that the
 * null check and the call use the same value.
 */
public final class SchedulerHooks {

    /**
     * Volatile so that a hook set on one thread is seen by others.
     */
    private static volatile Function<Callable<Scheduler>, Scheduler> callableHook;

    private static volatile Function<Scheduler, Scheduler> schedulerHook;

    /**
     * Helper method to call a RxFunction.
     *
     * @param f   the function to call
     * @param arg the argument to pass to the function
     * @param <T> the argument type
     * @param <R> the return value type
     * @return the return value of the function call
     */
    static <T, R> R applyUnchecked(Function<T, R> f, T arg) {
        try {
            return f.apply(arg);
        } catch (Throwable ex) {
            // RxJava's propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones in RuntimeException.
            throw Exceptions.propagate(ex);
        }
    }

    /**
     * Helper method to call a RxFunction and ensure the result is not null.
     *
     * @param f the function to call
     * @return the non-null Scheduler instance returned by the function
     * @throws NullPointerException if the function returns null
     */
    static Scheduler applyScheduler(Function<Callable<Scheduler>, Scheduler> f, Callable<Scheduler> supplier) {
        Scheduler s = applyUnchecked(f, supplier);
        if (s == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return s;
    }

    /**
     * Helper method to invoke a Callable.
     *
     * @param supplier the supplier to invoke
     * @return the non-null Scheduler instance returned by the Callable
     * @throws NullPointerException if the supplier callable returns null
     */
    static Scheduler callScheduler(Callable<Scheduler> supplier) {
        try {
            Scheduler s = supplier.call();
            // Thrown inside the try, so it passes through propagate and surfaces unchanged.
            if (s == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return s;
        } catch (Throwable ex) {
            throw Exceptions.propagate(ex);
        }
    }

    /**
     * @param defaultScheduler supplier for returning the default Scheduler instance
     * @return the resulting Scheduler instance
     * @throws NullPointerException if defaultScheduler is null
     * @throws NullPointerException if the supplier or the hook returns null
     */
    public static Scheduler createScheduler(Callable<Scheduler> defaultScheduler) {
        Objects.requireNonNull(defaultScheduler, "scheduler == null");

        // Without a hook the supplier is called directly, and its result is still checked for
        // null.
        Function<Callable<Scheduler>, Scheduler> f = callableHook;
        if (f == null) {
            return callScheduler(defaultScheduler);
        }
        return applyScheduler(f, defaultScheduler);
    }

    /**
     * Apply the scheduler hook to the scheduler if the hook is set.
     *
     * @param scheduler the default non-null Scheduler instance
     * @return the result Scheduler instance or null if the hook returned null
     * @throws NullPointerException if scheduler is null
     */
    public static Scheduler wrapScheduler(Scheduler scheduler) {
        Objects.requireNonNull(scheduler, "scheduler == null");

        Function<Scheduler, Scheduler> f = schedulerHook;
        if (f == null) {
            return scheduler;
        }
        return applyUnchecked(f, scheduler);
    }

}
