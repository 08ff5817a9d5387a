/*
 * Forwards text changes to the wrapped listener only after 800 ms pass without another change;
 * submits are not handled.
 */
package com.gallavio.android.activities.view;

import androidx.appcompat.widget.SearchView;

import java.util.Timer;
import java.util.TimerTask;

public class SearchDebounceListener implements SearchView.OnQueryTextListener {
    private Timer debounceTimer = new Timer();
    private SearchView.OnQueryTextListener listener;

    public SearchDebounceListener(SearchView.OnQueryTextListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Each change swaps in a fresh Timer and cancels the old one, dropping its pending task,
        // so typing a and then ab within 800 ms forwards only ab. The forward runs on the Timer's
        // thread, and the timer cancels itself afterwards.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                listener.onQueryTextChange(query);
                timer.cancel();
            }
        };
        debounceTimer.cancel();
        debounceTimer = timer;
        debounceTimer.schedule(task, 800);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
}
