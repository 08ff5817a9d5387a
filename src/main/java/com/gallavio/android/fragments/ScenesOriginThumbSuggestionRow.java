/*
 * Suggestion row for scene labels, driven by scene feature status. The status is read on an io
 * thread, mapped to a view state and pushed into a subject. The subject's subscriber drops
 * repeated states, logs each change and renders it on the main thread. Rendering always hides the
 * row and both sections first, then shows what the state needs.
 */
package com.gallavio.android.fragments;

import android.view.View;

import app.screen.ScreenView;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.ScenesView;
import com.gallavio.dal.ScenesStatusProvider;
import com.gallavio.features.model.Feature;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.subjects.PublishSubject;

import schedulers.MainThreadScheduler;

import io.reactivex.schedulers.Schedulers;

class ScenesOriginThumbSuggestionRow extends SearchSuggestionRow {

    /**
     * Subscribed to in the constructor; the subject does not replay, so states emitted before that
     * would be lost.
     */
    private PublishSubject<ScenesView.State> stateSubject = PublishSubject.create();

    private static final String TAG = "ScenesOriginThumbSuggestionRow";

    public ScenesOriginThumbSuggestionRow(View sliderView, String title,
                                          View.OnClickListener clickListener,
                                          AbstractSource source,
                                          ScreenView ownerView) {
        super(sliderView, title, clickListener, source, ownerView);
        this.subscribeToState();
    }


    /**
     * HIDDEN leaves everything hidden after the reset, and each other state shows the row plus one
     * section.
     */
    private void render(ScenesView.State state) {
        hideAllSections();
        switch (state) {
            case HIDDEN:
                break;
            case SHOW_SCENES:
                postVisibility(true);
                setScenesListVisible(true);
                break;
            case WAITING_FOR_SCENES:
                postVisibility(true);
                setImportProgressVisible(true);
                break;
        }
    }

    private void setScenesListVisible(boolean visible) {
        View progress = rowView.findViewById(R.id.scenes_recycler_view_with_title);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setImportProgressVisible(boolean visible) {
        View progress = rowView.findViewById(R.id.scenes_import_in_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * ACTIVE shows scenes once the source has TAGGED-origin items and otherwise waits, so an
     * active feature with nothing tagged yet shows import progress. ACTIVATING also waits.
     * ACTIVATABLE and any other status hide the row.
     */
    private ScenesView.State toViewState(Feature.Status status) {
        switch (status) {
            case ACTIVE:
                if (source.hasItems(Labels.Origin.TAGGED)) {
                    return ScenesView.State.SHOW_SCENES;
                }
                return ScenesView.State.WAITING_FOR_SCENES;

            case ACTIVATING:
                return ScenesView.State.WAITING_FOR_SCENES;

            case ACTIVATABLE:
            default:
                return ScenesView.State.HIDDEN;
        }
    }


    private void hideAllSections() {
        postVisibility(false);

        setScenesListVisible(false);
        setImportProgressVisible(false);
    }

    /**
     * The initial HIDDEN renders the row hidden at once; observeOn moves the view work onto the
     * main thread.
     */
    private void subscribeToState() {
        stateSubject.startWith(ScenesView.State.HIDDEN)
                .distinctUntilChanged()
                .doOnNext(ScenesOriginThumbSuggestionRow::logStateChange)
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::render, RxUtils.LOG_ERROR);
    }

    private static void logStateChange(ScenesView.State state) throws Exception {
        Log.debug(TAG, "scenes state changed: " + state);
    }

    /**
     * Error handler for status queries: failures are logged and the row keeps its current state.
     */
    private static void logError(Throwable error) throws Exception {
        Log.error(TAG, "error updating ui", error);
    }


    @Override
    protected void updateEmptyState() {
        // Each call runs a new status query on an io thread and forwards each mapped state to the
        // subject.
        new ScenesStatusProvider().getScenesStatus()
                .map(this::toViewState)
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .subscribe(
                    newStatus -> stateSubject.onNext(newStatus),
                    ScenesOriginThumbSuggestionRow::logError);
    }
}
