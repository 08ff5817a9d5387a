/*
 * Keeps one CompositeDisposable per lifecycle state, created on first request, so that
 * subscriptions can be disposed in bulk. disposeUpTo clears the given state and every state above
 * it, and disposeAll clears every bag.
 */
package app.platform;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import com.gallavio.util.RxUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;

public class LifecycleDisposables {

    /**
     * The map is not synchronized; getDisposables and disposeUpTo throw unless they are called on
     * the main looper.
     */
    private HashMap<Lifecycle.State, CompositeDisposable> disposables = new HashMap<>();

    private void disposeState(Lifecycle.State state) {
        if (disposables.containsKey(state)) {
            // Disposes the bag and then drops its entry, so the next getDisposables for that state
            // creates a new composite instead of returning the disposed one.
            RxUtils.disposeAndNull(disposables.get(state));
            disposables.remove(state);
        }
    }

    /**
     * Disposes the given lifecycle state and all states above it
     */
    public void disposeUpTo(Lifecycle.State state) {
        assertMainThread();

        // For example, disposeUpTo(STARTED) disposes the STARTED and RESUMED bags but keeps
        // CREATED, because only those states return true for isAtLeast(STARTED).
        for (Lifecycle.State each : Lifecycle.State.values()) {
            if (each.isAtLeast(state)) {
                disposeState(each);
            }
        }
    }

    public void disposeAll() {
        // iterate over a copy, disposeState removes entries from the map
        for (Lifecycle.State state : new ArrayList<>(disposables.keySet())) {
            disposeState(state);
        }
        disposables.clear();
    }

    protected void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("It's not possible to retrieve composite disposable from non-ui thread.");
        }
    }

    public CompositeDisposable getDisposables(Lifecycle.State state) {
        assertMainThread();

        // Creates the bag on first request; later calls for the same state return that same
        // instance.
        if (!disposables.containsKey(state)) {
            disposables.put(state, new CompositeDisposable());
        }

        return disposables.get(state);
    }

}
