/*
 * Suggestion row for face labels, driven by a small state machine. Feature status is fetched on an
 * io thread, mapped to a view state and pushed into a serialized subject. The subject's subscriber
 * drops repeated states, logs the new state and renders it on the main thread: it hides every
 * section and then shows the one for that state. Enabling runs through the button or the consent
 * dialog: ACTIVATING is emitted first, then the feature is enabled, and on success or failure the
 * status is recomputed, with a toast on failure.
 */
package com.gallavio.android.fragments;

import android.view.View;
import android.widget.Button;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.FaceView;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.features.model.Feature;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import app.screen.ScreenView;

import schedulers.MainThreadScheduler;

import io.reactivex.schedulers.Schedulers;

class FaceOriginThumbSuggestionRow extends SearchSuggestionRow {


    /**
     * Serialized because states arrive both from io-thread status updates and from enableFaces on
     * the caller's thread.
     */
    Subject<FaceView.State> stateSubject = PublishSubject.<FaceView.State>create().toSerialized();
    private static final String TAG = "FaceOriginThumbSuggestionRow";

    public FaceOriginThumbSuggestionRow(View sliderView, String title,
                                        View.OnClickListener clickListener,
                                        AbstractSource source,
                                        ScreenView ownerView) {
        super(sliderView, title, clickListener, source, ownerView);

        // The subject does not replay, so subscribing in the constructor ensures later states
        // reach render.
        subscribeToState();

        ((Button) sliderView.findViewById(R.id.btn_enable_face)).setOnClickListener(
                v -> onEnableClicked(v)
        );
    }

    /**
     * startWith renders HIDDEN at once, distinctUntilChanged skips a state equal to the previous
     * one, and observeOn keeps the view changes in render on the main thread.
     */
    private void subscribeToState() {
        stateSubject.startWith(FaceView.State.HIDDEN)
                .distinctUntilChanged()
                .doOnNext(this::logStateChange)
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::render, RxUtils.LOG_ERROR);
    }

    private void logStateChange(FaceView.State state) throws Exception {
        Log.debug(TAG, "face state changed: " + state);
    }


    private void onEnableClicked(View v) {
        enableFaces();
    }

    /**
     * Re-queries the feature status so the row moves out of ACTIVATING to whatever the new status
     * maps to.
     */
    private void onEnableSucceeded() throws Exception {
        //this should just retrigger the "status" computation.
        updateEmptyState();
    }

    /**
     * Recomputes the state and shows a localized error toast.
     */
    private void onEnableFailed(Throwable error) throws Exception {
        showEnableError();
    }

    /**
     * Shows the "enabling" toast and starts enabling right away.
     */
    private void onConsentAccepted(String enablingTxt) {
        Controller.getInstance().getSyncManager().showToast(enablingTxt);
        enableFaces();
    }

    /**
     * Shows the "later" toast and recomputes the state without enabling.
     */
    private void onConsentDeclined(String declinedTxt) {
        Controller.getInstance().getSyncManager().showToast(declinedTxt);
        updateEmptyState();
    }


    private void showEnableError() {
        updateEmptyState();
        Controller.getInstance().getSyncManager().showToast(Controller.getInstance().getSourceManager()
                .getMessage("enable_face_recognition_error_enabling"));
    }


    /**
     * Each visibility setter looks up its section in rowView by id on every call.
     */
    private void setEnablingProgressVisible(boolean visible) {
        View progress = rowView.findViewById(R.id.faces_enabling_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setFacesListVisible(boolean visible) {
        View progress = rowView.findViewById(R.id.faces_recycler_view_with_title);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setImportProgressVisible(boolean visible) {
        View progress = rowView.findViewById(R.id.faces_import_in_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setEnableCallVisible(boolean visible) {
        rowView.findViewById(R.id.faces_call_to_action_enable)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Mapping: a null status gives HIDDEN with a warning, ACTIVATING gives IMPORT_IN_PROGRESS, and
     * ACTIVATABLE gives NOT_ACCEPTED. ACTIVE gives SHOW_FACES only once the source has FACE-origin
     * items, so an active feature with no faces yet still shows import progress. Any other status
     * gives HIDDEN.
     */
    private FaceView.State toViewState(final Feature feature) {
        if (feature.getStatus() == null) {
            Log.warn(TAG, "no status in feature, hiding the view");
            return FaceView.State.HIDDEN;
        }

        switch (feature.getStatus()) {
            case ACTIVATING:
                return FaceView.State.IMPORT_IN_PROGRESS;
            case ACTIVATABLE:
                return FaceView.State.NOT_ACCEPTED;
            case ACTIVE:
                if (source.hasItems(Labels.Origin.FACE)) {
                    return FaceView.State.SHOW_FACES;
                } else {
                    return FaceView.State.IMPORT_IN_PROGRESS;
                }
            default:
                return FaceView.State.HIDDEN;
        }
    }


    /**
     * Also hides the whole row through postVisibility(false); render shows it again for every
     * state except HIDDEN.
     */
    private void hideAllSections() {
        postVisibility(false);

        setFacesListVisible(false);
        setEnableCallVisible(false);
        setImportProgressVisible(false);
        setEnablingProgressVisible(false);
    }


    /**
     * Returns silently when the sync manager is not ready. Otherwise ACTIVATING is emitted first,
     * so the enabling progress appears before the request runs.
     */
    protected void enableFaces() {

        if (!Controller.getInstance().getSyncManager().isReady()) {
            return;
        }
        stateSubject.onNext(FaceView.State.ACTIVATING);

        final FaceFeatureCompat compat = new FaceFeatureCompat();
        compat.enableFaceFeature()
                .subscribe(this::onEnableSucceeded, this::onEnableFailed);
    }

    /**
     * Every case starts from a fully hidden row, so only the sections named for the new state are
     * visible afterwards.
     */
    public void render(FaceView.State state) {
        switch (state) {
            case HIDDEN:
                hideAllSections();
                break;

            case SHOW_FACES:
                hideAllSections();
                postVisibility(true);
                setFacesListVisible(true);
                break;

            case NOT_ACCEPTED:
                hideAllSections();
                postVisibility(true);
                setEnableCallVisible(true);
                break;

            case IMPORT_IN_PROGRESS:
                hideAllSections();
                postVisibility(true);
                setImportProgressVisible(true);
                break;

            case ACTIVATING:
                hideAllSections();
                postVisibility(true);
                setEnablingProgressVisible(true);
                break;
        }

    }

    /**
     * Shows the dialog only when there is an owner screen; otherwise nothing happens. The decline
     * runnable serves both the "later" action and the final callback.
     */
    void showConsentDialog() {
        final DialogManager dialoger = ServiceLocator.getDialogManager();
        final String title = Controller.getInstance().getSourceManager()
                .getMessage("enable_face_consent_dialog_title");
        final String msg = Controller.getInstance().getSourceManager()
                .getMessage("enable_face_consent_dialog_message");

        final String ok = Controller.getInstance().getSourceManager()
                .getMessage("enable_face_consent_dialog_ok");
        final String later = Controller.getInstance().getSourceManager()
                .getMessage("enable_face_consent_dialog_later");

        final String enablingTxt = Controller.getInstance().getSourceManager()
                .getMessage("enable_face_consent_enabling");
        final String declinedTxt = Controller.getInstance().getSourceManager()
                .getMessage("enable_face_consent_later");

        final Runnable onOk = () -> this.onConsentAccepted(enablingTxt);
        final Runnable onCancel = () -> this.onConsentDeclined(declinedTxt);

        if (owner != null) {
            dialoger.showDialogWithActions(owner,
                    title, msg,
                    ok, onOk,
                    later, onCancel,
                    null, null,
                    onCancel);
        }
    }


    @Override
    protected void updateEmptyState() {

        // Each call starts a fresh status query on an io thread. Its results go into the subject,
        // and the subject's own distinctUntilChanged discards states equal to the one already
        // shown.
        new FaceFeatureCompat().getFeatureStatus()
                .map(this::toViewState)
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .subscribe(
                        newStatus -> stateSubject.onNext(newStatus),
                        RxUtils.LOG_ERROR
                );
    }
}
