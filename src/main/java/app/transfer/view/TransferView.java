/*
 * Base card view for one transfer direction. It subscribes to a presenter's stream of UploadState
 * values on the main thread, picks a renderer for each state class, fills a view holder kept for
 * that class and shows it as the only child. Renderer taps either become intents pushed into the
 * shared intents subject, which subclasses hand to their presenter, or open a screen through the
 * state's route. Disposing the view completes that subject. Holders and renderers are cached per
 * state class for the life of the view.
 */
package app.transfer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import schedulers.MainThreadScheduler;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import app.transfer.ItemSource;

import app.transferview.Poller;
import app.transferview.UploadState;

import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferViewIntent;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public abstract class TransferView extends FrameLayout implements Poller, Disposable {

    /**
     * Passed to every holder this view inflates.
     */
    private final ScreenView model;
    /**
     * Shared sink for pause, play, force-play and retry taps from every renderer. Subclass
     * constructors read it through intentStream right after super(), which works because field
     * initializers run before that call returns.
     */
    protected final PublishSubject<TransferViewIntent> intents = PublishSubject.create();

    public TransferView(Context context, ScreenView model) {
        super(context);
        this.model = model;
    }

    /**
     * Inflates a new card layout with no parent; showView attaches it later.
     */
    private TransferViewHolder createItemView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new TransferViewHolder(model, inflater.inflate(R.layout.vwtransfer, null));
    }

    /**
     * The only place that decides which renderer draws which state. For example, NoConnection is
     * drawn by ReadyRenderer, MandatoryEmailNotSet by FailedRenderer and
     * TermsAndConditionsNotAccepted by CompletedRenderer. Any class not listed yields null, and
     * render then leaves the current card in place.
     */
    private ItemRenderer createRenderer(UploadState state) {
        if (state instanceof UploadState.Idle) {
            return new HiddenRenderer();
        } else if (state instanceof UploadState.Pending) {
            return new PauseNoProgressRenderer();
        } else if (state instanceof UploadState.Running) {
            return new PauseWithProgressRenderer();
        } else if (state instanceof UploadState.Validating) {
            return new PauseRenderer();
        } else if (state instanceof UploadState.Failed) {
            return new RetryRenderer();
        } else if (state instanceof UploadState.NoConnection) {
            return new ReadyRenderer();
        } else if (state instanceof UploadState.Roaming) {
            return new DismissActionRenderer();
        } else if (state instanceof UploadState.NeedWifi) {
            return new OpenActionRenderer();
        } else if (state instanceof UploadState.NeedStorage) {
            return new ShareActionRenderer();
        } else if (state instanceof UploadState.NeedStorageNoUpgrade) {
            return new RetryActionRenderer();
        } else if (state instanceof UploadState.Paused) {
            return new PlayRenderer();
        } else if (state instanceof UploadState.AutoPaused) {
            return new ForcePlayRenderer();
        } else if (state instanceof UploadState.TermsAndConditionsNotAccepted) {
            return new CompletedRenderer();
        } else if (state instanceof UploadState.MandatoryEmailNotSet) {
            return new FailedRenderer();
        } else {
            // Display nothing
            return null;
        }
    }

    /**
     * One holder per state class, created on first use and kept. Returning to a state reuses its
     * card as last filled, and render overwrites only the fields its renderer sets.
     */
    private final Map<Class<? extends UploadState>, TransferViewHolder> views = new HashMap<>();
    private TransferViewHolder getItemView(Class<? extends UploadState> state) {
        if (views.containsKey(state)) {
            return views.get(state);
        }

        TransferViewHolder view = createItemView();
        views.put(state, view);
        return view;
    }

    /**
     * Renderer cache keyed by the exact runtime class. A null from createRenderer is stored too,
     * so containsKey is true on later lookups and the cached null comes back without
     * createRenderer running again.
     */
    private final Map<Class<? extends UploadState>, ItemRenderer> renderers = new HashMap<>();
    private ItemRenderer getRenderer(UploadState state) {
        Class<? extends UploadState> type = state.getClass();
        if (renderers.containsKey(type)) {
            return renderers.get(type);
        }

        ItemRenderer renderer = createRenderer(state);
        renderers.put(type, renderer);
        return renderer;
    }

    private void render(UploadState state) {
        // The holder is fetched before the renderer is checked, so a state with no renderer still
        // creates and caches a card that is never shown. For example, Running followed by Paused
        // shows two different holders in turn, each refilled from its own state.
        TransferViewHolder holder = getItemView(state.getClass());
        ItemRenderer renderer = getRenderer(state);
        if (renderer != null) {
            renderer.render(state, holder);
            showView(holder.getRootView());
        }
    }

    private void showView(View childView) {
        // Skips the swap when this holder is already the first child, so repeated states of one
        // class keep the same attached card. Otherwise every child is removed, so only one card is
        // ever shown.
        if (getChildAt(0) != childView) {
            removeAllViews();
            addView(childView);
        }
    }

    protected Disposable bindIntents(ItemSource<UploadState> source) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();

        // observeOn moves delivery to the main thread because render adds and removes child views.
        // Errors go to RxUtils.LOG_ERROR instead of being rethrown.
        compositeDisposable.add(source.load()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(this::render, RxUtils.LOG_ERROR));
        // Because this view is in the composite, disposing the returned handle also completes
        // intents, which closes the presenter's input.
        compositeDisposable.add(this);
        return compositeDisposable;
    }

    public Observable<TransferViewIntent> intentStream() {
        return intents;
    }

    /**
     * Once the subject completes, its subscribers get onComplete, and later taps mapped into it no
     * longer reach the presenter.
     */
    public void dispose() {
        intents.onComplete();
    }

    /**
     * Reports disposed as soon as the subject has completed.
     */
    public boolean isDisposed() {
        return intents.hasComplete();
    }

    /**
     * Roaming card: no control buttons, shield icon, and a tap on the card body navigates to the
     * state's route.
     */
    private class DismissActionRenderer implements ItemRenderer<UploadState.Roaming> {

        /**
         * The second parameter is the click event and is unused. A pending intent is built from
         * the route with this view's context and the sync manager, then sent immediately.
         */
        private void dismissAction(UploadState.Roaming state, Object _ignore) throws Exception {
            ScreenNavigator navigator = Controller.getInstance().getSyncManager();
            state.getRouteToScreen()
                    .buildPendingIntent(getContext(), navigator)
                    .send();
        }

        @Override
        public void render(UploadState.Roaming state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.hideControlButtons();
            holder.setErrorImageResource(R.drawable.ic_error_shield);
            // The lambda captures this render's state, so a tap follows the route of the state
            // that was current when the card was drawn.
            holder.cardClicks().subscribe(_ignore -> dismissAction(state, _ignore));
        }
    }

    /**
     * Draws MandatoryEmailNotSet as an informational card with overlay shown, no controls and no
     * click handling. Error-image visibility is left as the holder had it.
     */
    private class FailedRenderer implements ItemRenderer<UploadState.MandatoryEmailNotSet> {

        @Override
        public void render(UploadState.MandatoryEmailNotSet state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.hideControlButtons();
        }
    }

    /**
     * Draws TermsAndConditionsNotAccepted the same way: text, thumbnail and overlay, no controls
     * and no click handling.
     */
    private class CompletedRenderer implements ItemRenderer<UploadState.TermsAndConditionsNotAccepted> {

        @Override
        public void render(UploadState.TermsAndConditionsNotAccepted state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.hideControlButtons();
        }
    }

    /**
     * AutoPaused card. Its resume button sends ForcePlayIntent, whereas the Paused card's resume
     * button sends PlayIntent.
     */
    private class ForcePlayRenderer implements ItemRenderer<UploadState.AutoPaused> {

        private static ForcePlayIntent toForcePlayIntent(Object _ignore) throws Exception {
            return ForcePlayIntent.INSTANCE;
        }

        @Override
        public void render(UploadState.AutoPaused state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showResumeButton();
            // Each resume tap maps to the single ForcePlayIntent instance and is pushed into the
            // shared subject.
            holder.resumeClicks()
                    .map(TransferView.ForcePlayRenderer::toForcePlayIntent)
                    .subscribe(intents);
        }
    }

    /**
     * NeedWifi card: wifi icon, no control buttons, and a card tap opens the state's route the
     * same way the Roaming card does.
     */
    private class OpenActionRenderer implements ItemRenderer<UploadState.NeedWifi> {

        private void openAction(UploadState.NeedWifi state, Object _ignore) throws Exception {
            ScreenNavigator navigator = Controller.getInstance().getSyncManager();
            state.getRouteToScreen()
                    .buildPendingIntent(getContext(), navigator)
                    .send();
        }

        @Override
        public void render(UploadState.NeedWifi state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImageResource(R.drawable.ic_wifi_card_icon);
            holder.hideControlButtons();
            holder.cardClicks().subscribe(_ignore -> openAction(state, _ignore));
        }
    }

    /**
     * Running is the only state drawn with determinate progress, taken from state.getProgress().
     * The subtitle shows the file name, and the pause button sends PauseIntent.
     */
    private class PauseWithProgressRenderer implements ItemRenderer<UploadState.Running> {

        private static PauseIntent toPauseIntent(Object _ignore) throws Exception {
            return PauseIntent.INSTANCE;
        }

        @Override
        public void render(UploadState.Running state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(true);
            holder.setProgressIndeterminate(false);
            holder.setProgressState(state.getProgress());
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorImageVisible(false);
            holder.showPauseButton();
            holder.pauseClicks()
                    .map(TransferView.PauseWithProgressRenderer::toPauseIntent)
                    .subscribe(intents);
        }
    }

    /**
     * Pending card: indeterminate progress, file name as subtitle, overlay and error image off,
     * and the pause button sends PauseIntent.
     */
    private class PauseNoProgressRenderer implements ItemRenderer<UploadState.Pending> {

        private static PauseIntent toPauseIntent(Object _ignore) throws Exception {
            return PauseIntent.INSTANCE;
        }

        @Override
        public void render(UploadState.Pending state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(true);
            holder.setProgressIndeterminate(true);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorImageVisible(false);
            holder.showPauseButton();
            holder.pauseClicks()
                    .map(TransferView.PauseNoProgressRenderer::toPauseIntent)
                    .subscribe(intents);
        }
    }

    /**
     * Validating is drawn exactly like Pending: indeterminate progress and a pause button that
     * sends PauseIntent.
     */
    private class PauseRenderer implements ItemRenderer<UploadState.Validating> {

        private static PauseIntent toPauseIntent(Object _ignore) throws Exception {
            return PauseIntent.INSTANCE;
        }

        @Override
        public void render(UploadState.Validating state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getFileName());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(true);
            holder.setProgressIndeterminate(true);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(false);
            holder.setErrorImageVisible(false);
            holder.showPauseButton();
            holder.pauseClicks()
                    .map(TransferView.PauseRenderer::toPauseIntent)
                    .subscribe(intents);
        }
    }

    /**
     * Paused card: no progress, overlay on, and the resume button sends PlayIntent.
     */
    private class PlayRenderer implements ItemRenderer<UploadState.Paused> {

        private static PlayIntent toPlayIntent(Object _ignore) throws Exception {
            return PlayIntent.INSTANCE;
        }

        @Override
        public void render(UploadState.Paused state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.showResumeButton();
            holder.resumeClicks()
                    .map(TransferView.PlayRenderer::toPlayIntent)
                    .subscribe(intents);
        }
    }

    /**
     * NeedStorage card: triangle icon, no control buttons, and a card tap opens the state's route.
     */
    private class ShareActionRenderer implements ItemRenderer<UploadState.NeedStorage> {

        private void shareAction(UploadState.NeedStorage state, Object _ignore) throws Exception {
            ScreenNavigator navigator = Controller.getInstance().getSyncManager();
            state.getRouteToScreen()
                    .buildPendingIntent(getContext(), navigator)
                    .send();
        }

        @Override
        public void render(UploadState.NeedStorage state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImageResource(R.drawable.ic_error_triangle);
            holder.hideControlButtons();
            holder.cardClicks().subscribe(_ignore -> shareAction(state, _ignore));
        }
    }

    /**
     * NoConnection card: shield icon and overlay, no control buttons and no click handling, so it
     * only informs until the state changes.
     */
    private class ReadyRenderer implements ItemRenderer<UploadState.NoConnection> {

        @Override
        public void render(UploadState.NoConnection state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.hideControlButtons();
            holder.setErrorImageResource(R.drawable.ic_error_shield);
        }
    }

    /**
     * NeedStorageNoUpgrade looks the same as NeedStorage, with a triangle icon and a card tap that
     * opens the state's route.
     */
    private class RetryActionRenderer implements ItemRenderer<UploadState.NeedStorageNoUpgrade> {

        private void retryAction(UploadState.NeedStorageNoUpgrade state, Object _ignore) throws Exception {
            ScreenNavigator navigator = Controller.getInstance().getSyncManager();
            state.getRouteToScreen()
                    .buildPendingIntent(getContext(), navigator)
                    .send();
        }

        @Override
        public void render(UploadState.NeedStorageNoUpgrade state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImageResource(R.drawable.ic_error_triangle);
            holder.hideControlButtons();
            holder.cardClicks().subscribe(_ignore -> retryAction(state, _ignore));
        }
    }

    /**
     * Failed card. Both the retry button and a tap on the card body push RetryIntent, since the
     * two mapper methods return the same instance.
     */
    private class RetryRenderer implements ItemRenderer<UploadState.Failed> {

        private static RetryIntent toRetryIntent(Object _ignore) throws Exception {
            return RetryIntent.INSTANCE;
        }

        private static RetryIntent toRetryIntentFromButton(Object _ignore) throws Exception {
            return RetryIntent.INSTANCE;
        }

        @Override
        public void render(UploadState.Failed state, TransferViewHolder holder) {
            holder.setTitle(state.getTitle());
            holder.setSubtitle(state.getSubtitle());
            holder.setDetailsText(state.getDetails());
            holder.setProgressVisible(false);
            holder.bindThumbnail(state.getMediaType(), state.getFileName(), state.getThumbnailPath(), state.getFileSize());
            holder.setOverlayVisible(true);
            holder.setErrorImageVisible(true);
            holder.setErrorImageResource(R.drawable.ic_error_triangle);
            holder.showRetryButton();
            holder.retryClicks()
                    .map(TransferView.RetryRenderer::toRetryIntent)
                    .subscribe(intents);
            holder.cardClicks()
                    .map(TransferView.RetryRenderer::toRetryIntentFromButton)
                    .subscribe(intents);
        }
    }

    private class HiddenRenderer implements ItemRenderer<UploadState.Idle> {

        @Override
        public void render(UploadState.Idle state, TransferViewHolder holder) {
            // Only hides the holder. render still calls showView, so this hidden card replaces
            // whatever was shown, which is how an Idle state clears the card. Other classes'
            // holders keep their own visibility.
            holder.setVisible(false);
        }
    }

    /**
     * The renderer cache holds ItemRenderer as a raw type, so render passes the state unchecked.
     * The state class paired with each renderer in createRenderer must match its T, or a
     * ClassCastException is thrown inside render.
     */
    protected interface ItemRenderer<T extends UploadState> {
        void render(T state, TransferViewHolder holder);
    }
}
