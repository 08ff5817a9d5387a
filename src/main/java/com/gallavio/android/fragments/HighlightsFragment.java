/*
 * Drives the highlights screen as one RecyclerView over a CompositeAdapter that stacks transfer
 * rows, feature hints, the pic-of-the-day section, puzzle cards, notification cards and
 * highlights. Notification cards come from trigger types that createCard turns into
 * NotificationCardData; reloadCards pushes them into cardAdapter on resume, on bus messages, after
 * a hint is swiped away and when the stored blog flag changes. A swipe handler routes dismiss
 * gestures by view type to the matching section. Bus subscriptions made in onCreate are undone in
 * onDestroy. Feature-usage events either show the rating dialog at once or set a flag that the
 * next onResume consumes. The section adapters stay null until createLabelsAdapter runs, so
 * several helpers check for null first.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseLabelsAdapter;
import adapter.CardViewHolder;
import adapter.CompositeAdapter;
import adapter.AlveLinAdapter;

import app.analytics.AnalyticsHolder;
import app.download.CloudDeleteQueue;
import app.montage.MontagePlayer;
import app.platform.ServiceLocator;
import app.screen.MainView;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import app.wiring.AppFactory;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.InvitationToRateHelper;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.adapters.ZalleRiaAdapter;
import com.gallavio.android.adapters.JalriNixAdapter;
import com.gallavio.android.adapters.NotificationCardData;
import com.gallavio.android.adapters.PuzzleCardViewAdapter;
import com.gallavio.android.adapters.TransferAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.HighlightSavedMessage;
import com.gallavio.client.controller.LabelCallback;
import com.gallavio.client.controller.LabelHighlightsController;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.controller.NewTodayFeatureMessage;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.NotificationTriggerProvider;
import com.gallavio.client.controller.NotificationTriggerSource;
import com.gallavio.client.controller.AlveLinUpdateUIMessage;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.SpaceSummary;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.dal.BlogExistenceStore;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.alvelin.FeatureUsageObserver;
import com.gallavio.transfer.upload.PendingUploadRepository;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.SizeFormatter;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import welleza.SpaceSaverStateSource;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import messages.MessageLookup;

import schedulers.MainThreadScheduler;
import io.reactivex.schedulers.Schedulers;

import eventbus.BusListener;
import eventbus.EventBus;

/**
 * Receives bus messages through onMessage while subscribed, which is from onCreate until
 * onDestroy.
 */
public class HighlightsFragment extends LabelsFragment implements BusListener {
    /**
     * The list's real adapter, returned by getAdapter. It is built in createLabelsAdapter, which
     * must run before isPlaceholderOnly, refreshHeader or onSwiped use it.
     */
    private CompositeAdapter concatAdapter;

    /**
     * Pic-of-the-day section. It is added to the composite not enabled and is switched on in
     * refreshHeader once its data loads.
     */
    private AlveLinAdapter itemsAdapter;
    private HighlightsAdapter highlightsAdapter;
    /**
     * Holds the notification cards. reloadCards stops early and setCards skips the update while
     * this is null.
     */
    private JalriNixAdapter cardAdapter;

    /**
     * Its rows cannot be swiped, because getMovementFlags returns 0 for ZalleRiaViewHolder.
     */
    private ZalleRiaAdapter featureHintsAdapter;
    private PuzzleCardViewAdapter puzzleCardAdapter;

    /**
     * Set for feature-usage codes 2 to 5. The next onResume shows the rating dialog through
     * showPendingLabelDialog and clears the flag.
     */
    private boolean pendingLabelDialog = false;

    /**
     * Builds one card from a trigger type: an icon, title, description and button text from the
     * message lookup, a click action that opens a screen, and an analytics event. The navigator
     * and lookup come from the Controller singleton.
     */
    private NotificationCardData createCard(final NotificationTriggerFactory.Type cardType) {
        MessageLookup lookup = Controller.getInstance().getSourceManager();
        ScreenNavigator navigator = Controller.getInstance().getSyncManager();
        switch (cardType) {
            case FAMILY:
                return new NotificationCardData(NotificationTriggerFactory.Type.FAMILY,
                        R.drawable.highlight_fh_family_mirrored,
                        lookup.getString("highlight_fh_title__family"),
                        lookup.getString("highlight_fh_description__family"),
                        lookup.getString("highlight_fh_button__family"),
                        () -> showFamilyScreen(navigator),
                        NotificationAnalytics.CardEvents.FAMILY_CARD);
            case EXPAND_PHONE:
                // This is the only card whose button text is live. It follows the space-saver
                // total, while the title and description are single fixed values wrapped with
                // Observable.just.
                Observable<String> freeUpTextObservable = observeFreeUpButtonText();
                return new NotificationCardData(NotificationTriggerFactory.Type.EXPAND_PHONE,
                        R.drawable.highlight_fh_freeup_mirrored,
                        Observable.just(lookup.getString("highlight_fh_title__freeup")),
                        Observable.just(lookup.getString("highlight_fh_description__freeup")),
                        freeUpTextObservable,
                        () -> showExpandPhoneScreen(navigator),
                        NotificationAnalytics.CardEvents.FREE_UP_STORAGE_CARD);
            case MY_CONNECTION:
                return new NotificationCardData(NotificationTriggerFactory.Type.MY_CONNECTION,
                        R.drawable.highlight_fh_xcloud_mirrored,
                        lookup.getString("highlight_fh_title__xcloud"),
                        lookup.getString("highlight_fh_description__xcloud"),
                        lookup.getString("highlight_fh_button__xcloud"),
                        () -> showMyConnectionsScreen(navigator),
                        NotificationAnalytics.CardEvents.XCLOUD_CARD);
            case ENABLE_FACE_CONSENT:
                return new NotificationCardData(NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT,
                        R.drawable.highlight_fh_people_mirrored,
                        lookup.getString("highlight_fh_title__people"),
                        lookup.getString("highlight_fh_description__people"),
                        lookup.getString("highlight_fh_button__people"),
                        () -> showFaceConsentScreen(navigator),
                        NotificationAnalytics.CardEvents.FACE_CARD);
            case BLOG:
                return new NotificationCardData(NotificationTriggerFactory.Type.BLOG,
                        R.drawable.highlight_fh_blog_mirrored,
                        lookup.getString("blog_notification_invitation_create_blog_title"),
                        lookup.getString("blog_notification_invitation_create_blog_subtitle"),
                        lookup.getString("blog_notification_invitation_create_blog_button"),
                        () -> showBlogScreen(navigator),
                        NotificationAnalytics.CardEvents.BLOG_CARD);
            case TV_PANEL:
                return new NotificationCardData(NotificationTriggerFactory.Type.TV_PANEL,
                        R.drawable.highlight_fh_tv_panel_mirrored,
                        lookup.getString("tv_panel_notification_invitation_title"),
                        lookup.getString("tv_panel_notification_invitation_subtitle"),
                        lookup.getString("tv_panel_notification_invitation_button"),
                        () -> showTvPanel(navigator),
                        NotificationAnalytics.CardEvents.TV_CARD);
            case MARKETING_FRAMES:
                return new NotificationCardData(NotificationTriggerFactory.Type.MARKETING_FRAMES,
                        R.drawable.marketingframes_card_icon,
                        lookup.getString("marketing_frames_fh_title"),
                        lookup.getString("marketing_frames_fh_subtitle"),
                        lookup.getString("marketing_frames_fh_button"),
                        () -> showMarketingFramesScreen(navigator),
                        NotificationAnalytics.CardEvents.MARKETING_FRAMES_CARD);
            // THIS_DEVICE shares its branch with default. Any type not matched above therefore
            // gets the secure-stuff card, which opens selective upload.
            case THIS_DEVICE: default:
                return new NotificationCardData(NotificationTriggerFactory.Type.THIS_DEVICE,
                        R.drawable.highlight_fh_securestuff_mirrored,
                        lookup.getString("highlight_fh_title__securestuff"),
                        lookup.getString("highlight_fh_description__securestuff"),
                        lookup.getString("highlight_fh_button__securestuff"),
                        this::openSelectiveUpload,
                        NotificationAnalytics.CardEvents.SECURE_STUFF_CARD);
        }
    }

    /**
     * Picks the plain button text when nothing can be freed. Otherwise it puts the formatted size
     * in place of ${SPACE}. For example, 0 gives the plain label, and any non-zero count goes
     * through SizeFormatter and is substituted. The argument must not be null, because the
     * comparison with 0 unboxes it.
     */
    private String freeUpButtonText(Long bytesToSave) {
        MessageLookup lookup = Controller.getInstance().getSourceManager();
        if (bytesToSave == 0) {
            return lookup.getString("highlight_fh_button__freeup");
        }

        String bytes = SizeFormatter.format(bytesToSave);
        return lookup.getString("highlight_fh_button__freeup_with_space")
                .replace("${SPACE}", bytes);
    }

    private LabelHighlightsController getPresenter() {
        // The cast holds for presenters made by createPresenter, which always returns a
        // LabelHighlightsController.
        return (LabelHighlightsController)presenter;
    }

    private NotificationTriggerSource createViewState() {
        // Builds a new provider from the current customization. reloadCards calls this on every
        // reload, so each reload reads fresh trigger types.
        return new NotificationTriggerProvider(Controller.getInstance().getCustomization());
    }

    /**
     * Combines the space-saver controller, the pending-upload queue status and the cloud delete
     * queue into a space-saver state. It reduces that state to its total size and drops repeated
     * sizes, so the text changes only when the size does. It formats the text and delivers it on
     * the main thread for the view.
     */
    private Observable<String> observeFreeUpButtonText() {
        return new SpaceSaverStateSource(
                ServiceLocator.getSpaceSaverController(),
                PendingUploadRepository.getInstance(getContext()).observeQueueStatus(),
                CloudDeleteQueue.getInstance(getContext()).getQueue())
                .observeSpaceSaverState()
                .map(SpaceSummary::getTotalSize)
                .distinctUntilChanged()
                .map(this::freeUpButtonText)
                .observeOn(MainThreadScheduler.get());
    }

    private void updateDiscardedFlag(boolean isSiteBlog) {
        boolean stored = BlogExistenceStore.getInstance().isBlogExists();
        // The flag is written and the cards reloaded only when the blog check disagrees with the
        // stored value. A repeated check with no change costs no reload.
        if (stored != isSiteBlog) {
            setDiscardedFlag(isSiteBlog);
            reloadCards();
        }
    }

    /**
     * Shows a snackbar whose action opens the saved highlight's label through pickLabel.
     */
    private void askSaveAsAlbum(Label label) {
        ScreenNavigator navigator = controller.getSyncManager();
        String message = controller.getSourceManager()
                .getString("highlights_saving_as_album");
        String action = controller.getSourceManager()
                .getString("highlights_saving_as_album_action");

        Runnable yesRunnable = () -> openLabel(label);

        navigator.showSnackbarOnActivity(getHostActivity(), message, action, yesRunnable, null);
    }

    /**
     * Opens a highlight whose GUID a notification put into the activity's intent. Any exception is
     * logged and swallowed, so onResume carries on.
     */
    private void handleNotificationIntent() {
        try {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras == null) {
                return;
            }
            if (extras.containsKey("HIGHLIGHT_GUID_FROM_NOTIFICATION")) {
                long nutGuid = extras.getLong("HIGHLIGHT_GUID_FROM_NOTIFICATION");

                // The GUID is removed and the extras are written back to the intent before the
                // lookup. A later onResume therefore won't open the same highlight again, even
                // when no label matches.
                extras.remove("HIGHLIGHT_GUID_FROM_NOTIFICATION");
                getActivity().getIntent().replaceExtras(extras);

                Label targetLabel = controller.getLabels()
                        .getLabelByGuid(String.valueOf(nutGuid));
                // Only the GUID key was removed, so this flag can still be read from the same
                // extras. It defaults to false when absent.
                boolean shouldPlayFromStart =
                        extras.getBoolean("PLAY_MONTAGE_FROM_NOTIFICATION", false);

                if (targetLabel != null) {
                    getPresenter().openHighlight(targetLabel, shouldPlayFromStart);
                }
            }
        } catch (Exception e) {
            LogUtils.error("HighlightsFragment", HighlightsFragment::tapErrorMessage, e);
        }
    }

    private static String tapErrorMessage() {
        return "Error handling tap on highlight notification";
    }

    private boolean isPlaceholderOnly() {
        // Returns true only when the composite holds exactly one row and that row has one of the
        // two view types below. One row of type 11111111 counts as empty; two or more rows never
        // do.
        int totalItemCount = concatAdapter.getItemCount();
        if (totalItemCount != 1)
            return false;

        int itemViewType = concatAdapter.getItemViewType(0);

        return (itemViewType == 11111111 ||
                itemViewType == 22222222);
    }

    private static void showFaceConsentScreen(ScreenNavigator navigator) {
        Bundle aParam = new Bundle();
        // Uses the same id, 2048, that openSelectiveUpload passes to getSyncSource.
        aParam.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        aParam.putBoolean("FACE_RECOGNITION_SHOW_DIALOG", true);

        navigator.showScreenBundle(Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID, aParam);
    }

    private static void showBlogScreen(ScreenNavigator navigator) {
        navigator.showScreenById(Controller.ScreenID.BLOG_SCREEN);
    }

    private static void showTvPanel(ScreenNavigator navigator) {
        Bundle argsToPass = new Bundle();
        // AndroidMainScreen is opened with this extra so that it knows the request came from a
        // notification card.
        argsToPass.putString("OpenTvPanel", "FROM_NOTIFICATION");
        navigator.openScreenWithBundle(AndroidMainScreen.class, argsToPass, false);
    }

    private static void showMarketingFramesScreen(ScreenNavigator navigator) {
        navigator.showScreenById(Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID);
    }

    private static void showFamilyScreen(ScreenNavigator navigator) {
        navigator.showScreenById(Controller.ScreenID.FAMILY_SCREEN);
    }

    private static void showExpandPhoneScreen(ScreenNavigator navigator) {
        navigator.showScreenById(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
    }

    private static void showMyConnectionsScreen(ScreenNavigator navigator) {
        navigator.showScreenById(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
    }

    private void openLabel(Label label) {
        // Opens the label with pickLabel's second argument set to false.
        pickLabel(label, false);
    }

    /**
     * Reads the discarded-feature repository only when LogUtils calls this supplier.
     */
    private static String resumeSnapshotMessage() {
        return "[ON RESUME] print a discarded repository snapshot: " +
                DiscardedFeatureRepository.getInstance().getDiscardedFeatures().toString();
    }

    /**
     * Success handler of the blog check in checkBlogPrompt. It ignores the emitted value and
     * records that a blog exists.
     */
    private void onBlogStateOn(Boolean isSiteBlog) throws Exception {
        updateDiscardedFlag(true);
    }

    /**
     * Completion handler of the blog check, which records that no blog exists.
     */
    private void onBlogStateOff() throws Exception {
        updateDiscardedFlag(false);
    }

    /**
     * Predicate for takeUntil in reloadCards. It ignores the card and turns true once cardAdapter
     * is null. takeUntil still emits the card that made the predicate true.
     */
    private boolean hasNoCards(NotificationCardData c) throws Exception {
        return cardAdapter == null;
    }

    /**
     * Runs on the main thread and replaces all cards in cardAdapter with the new list.
     */
    private void setCards(List<NotificationCardData> cards) throws Exception {
        if (cardAdapter != null) {
            cardAdapter.updateItems(cards);
        }
    }

    /**
     * Error handler for reloadCards. A failure is only logged, so the previous cards stay.
     */
    private static void logHintError(Throwable e) throws Exception {
        LogUtils.error("HighlightsFragment", HighlightsFragment::hintsErrorMessage, e);
    }

    /**
     * Callback passed to itemsAdapter.loadData. It turns the pic-of-the-day section on once its
     * data has loaded, then refreshes that section and the placeholder's visibility.
     */
    private void refreshHeader() {
        // Until this first load completes, the section is not enabled and shows no rows.
        concatAdapter.setAdapterEnabled(itemsAdapter, true);
        itemsAdapter.notifyDataSetChanged();
        setPlaceholderVisible(presenter.isEmptyStateVisible());
    }

    /**
     * Codes 1 and 6 try the rating dialog at once. Codes 2 to 5 defer it to the next onResume. Any
     * other code does nothing.
     */
    private void handleFeatureUsage(int feature) {
        switch (feature){
            case 1:
            case 6:
                InvitationToRateHelper invitation = new InvitationToRateHelper(getActivity());
                invitation.checkAndShowRateDialog();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                pendingLabelDialog = true;
                break;
        }
    }

    private static String hintsErrorMessage() {
        return "error getting feature hints ";
    }

    /**
     * Stores the value in BlogExistenceStore, which updateDiscardedFlag compares against.
     */
    private void setDiscardedFlag(boolean value) {
        BlogExistenceStore.getInstance().setBlogExists(value);
    }

    /**
     * Built lazily from a lambda, so the type's name is only concatenated when LogUtils calls it.
     */
    private static String hintSwipeMessage(final NotificationTriggerFactory.Type featureId) {
        return "user swiped " + featureId + " hint, going to discard it";
    }

    private static String discardSnapshotMessage() {
        return "print a discarded repository snapshot: " +
                DiscardedFeatureRepository.getInstance().getDiscardedFeatures().toString();
    }

    private static String puzzleSwipeMessage() {
        return "Handling puzzle card swipe.";
    }

    private static String highlightSwipeMessage() {
        return "Handling highlight swipe.";
    }

    private static String alveLinSwipeMessage() {
        return "Handling pic of the day swipe.";
    }

    private static String dailyHighlightSwipeMessage() {
        return "Handling daily highlight swipe.";
    }

    /**
     * Called once from setupList. Each swipe is routed by the view type at the swiped row's
     * position in the list's adapter.
     */
    private void attachSwipeHandler() { // handle "dismiss" gesture: swipe card left or right
        // Drag flags are 0, so rows cannot be moved. Left and right swipes are allowed, and
        // getMovementFlags narrows that for some rows.
        ItemTouchHelper.SimpleCallback hintSwipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            // Tracks the dismissal and records the card's feature in DiscardedFeatureRepository.
            // It then rebuilds the card list through reloadCards and logs the repository's new
            // contents.
            private void dismissHint(final JalriNixAdapter.JalriNixViewHolder hintViewHolder) {
                NotificationCardData hint = hintViewHolder.getHint();
                hint.trackDismiss();
                NotificationTriggerFactory.Type featureId = hint.getFeatureId();

                LogUtils.info("HighlightsFragment", () -> hintSwipeMessage(featureId));
                DiscardedFeatureRepository.getInstance().discardFeature(featureId);
                reloadCards();
                LogUtils.info("HighlightsFragment", HighlightsFragment::discardSnapshotMessage);
            }

            // Looks up the label by the holder's item id and shows the delete dialog with undo.
            // Holders that are not CardViewHolder are left alone.
            private void dismissHighlight(RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof CardViewHolder) {
                    CardViewHolder cardViewHolder = (CardViewHolder) viewHolder;
                    LabelHighlightsController.showDeleteUndoDialog(
                            Controller.getInstance().getLabels().getLabel(cardViewHolder.itemId),
                            (ScreenView) getHostActivity());
                }
            }

            // Discards the entry through cloud sync. The callback reloads the pic-of-the-day data,
            // so refreshHeader redraws that section.
            private void dismissDailyHighlight() {
                AppFactory.createCloudSync((ScreenView) getHostActivity()).discard(() -> itemsAdapter.loadAlveLin(HighlightsFragment.this::refreshHeader));
            }

            private void dismissPuzzleCard(PuzzleCardViewAdapter.CardViewHolder viewHolder) {
                viewHolder.dismiss();
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Transfer rows and feature-hint rows return 0, so neither kind can be swiped.
                if (viewHolder instanceof TransferAdapter.TransferViewHolder) {
                    return 0; // no swipe
                }
                if (viewHolder instanceof ZalleRiaAdapter.ZalleRiaViewHolder) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read before anything changes, so notifyItemRemoved below targets
                // the row that was swiped.
                int viewType = HighlightsFragment.this.list.getAdapter().getItemViewType(viewHolder.getAdapterPosition());
                int position = viewHolder.getAdapterPosition();
                switch (viewType) {
                    // Highlight rows and puzzle rows are reported as removed right away. The 72
                    // and 99823 rows refresh through reloads instead.
                    case 89:
                        LogUtils.info("HighlightsFragment", HighlightsFragment::highlightSwipeMessage);
                        dismissHighlight(viewHolder);
                        concatAdapter.notifyItemRemoved(position);
                        break;
                    case 72:
                        LogUtils.info("HighlightsFragment", HighlightsFragment::alveLinSwipeMessage);
                        dismissDailyHighlight();
                        break;
                    // The holder here is a JalriNixViewHolder, and its card's feature gets
                    // discarded.
                    case 99823:
                        LogUtils.info("HighlightsFragment", HighlightsFragment::dailyHighlightSwipeMessage);
                        dismissHint((JalriNixAdapter.JalriNixViewHolder) viewHolder);
                        break;
                    case 12:
                        LogUtils.info("HighlightsFragment", HighlightsFragment::puzzleSwipeMessage);
                        dismissPuzzleCard((PuzzleCardViewAdapter.CardViewHolder) viewHolder);
                        concatAdapter.notifyItemRemoved(position);
                        break;
                    // Swipes on any other view type are ignored.
                    default:
                        break;
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // During a swipe the row fades with distance: alpha = 1 - |dX| / width. For
                // example, dX of -300 on a 600-pixel row gives 0.5, and the row is fully clear at
                // the full width.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    float width = viewHolder.itemView.getWidth();
                    float alpha = 1.0f - Math.abs(dX) / width;
                    viewHolder.itemView.setAlpha(alpha);
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    // Drags and idle states keep ItemTouchHelper's default drawing.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(hintSwipeCallback);
        itemTouchHelper.attachToRecyclerView(list);
    }

    private void showPendingLabelDialog() {
        if (pendingLabelDialog) {
            InvitationToRateHelper invitation = new InvitationToRateHelper(getActivity());
            invitation.checkAndShowRateDialog();
            // The flag is cleared after showing, so one feature event gives at most one deferred
            // attempt.
            pendingLabelDialog = false;
        }
    }

    private void openSelectiveUpload() {
        // Fetches the sync source with id 2048 and opens the selective-upload screen for it.
        AbstractSource source = Controller.getInstance().getConnector().getSyncSource(2048);
        Controller.getInstance().getSyncManager().showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, source);
    }

    private void checkBlogPrompt() {
        // Runs the check only when the server reports the BLOGPOST feature. Errors are logged and
        // leave the stored flag as it was.
        if (AppFactory.createServerCapabilities().checkFeature(ServerCaps.Feature.BLOGPOST)) {
            AppFactory.createBlogSapiSource().checkBlogAvailable()
                    .subscribe(this::onBlogStateOn, RxUtils.LOG_ERROR, this::onBlogStateOff);
        }
    }

    private void refreshFeatureHints() {
        // Null before createLabelsAdapter has run, for example if onVisible comes first.
        if (featureHintsAdapter != null) {
            featureHintsAdapter.refresh();
        }
    }

    /**
     * Maps the provider's trigger types to cards and gathers them into one list, which setCards
     * hands to cardAdapter on the main thread. Called on resume, for NewTodayFeatureMessage, after
     * a hint is swiped and when the blog flag changes.
     */
    private void reloadCards() {
        createViewState().getTriggerTypes()
                .map(this::createCard)
                .toObservable()
                .takeUntil(this::hasNoCards)
                .toList()
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::setCards, HighlightsFragment::logHintError);
    }

    @Override
    protected BaseLabelsAdapter createLabelsAdapter() {
        itemsAdapter = new AlveLinAdapter((ScreenView) getHostActivity());
        highlightsAdapter = new HighlightsAdapter((ScreenView)getHostActivity(), getPresenter(), source, AppFactory.getDefaultPlanState());
        cardAdapter = new JalriNixAdapter(new ArrayList<>());
        featureHintsAdapter = new ZalleRiaAdapter(getHostActivity());
        puzzleCardAdapter = new PuzzleCardViewAdapter();

        concatAdapter = new CompositeAdapter();

        concatAdapter.registerAdapter(new TransferAdapter((ScreenView) getHostActivity()));
        concatAdapter.registerAdapter(featureHintsAdapter);

        // Added not enabled; refreshHeader enables it once its data has loaded.
        concatAdapter.addAdapter(itemsAdapter, false);
        concatAdapter.registerAdapter(puzzleCardAdapter);

        concatAdapter.registerAdapter(cardAdapter);
        concatAdapter.registerAdapter(highlightsAdapter);
        concatAdapter.setAdapterEnabled(highlightsAdapter, true);
        // Must come after itemsAdapter is assigned, since refreshHeaders does nothing while it is
        // null.
        refreshHeaders();

        return highlightsAdapter;
    }

    @Override
    public void onMessage(BusMessage busMessage) {
        if(busMessage instanceof HighlightSavedMessage) {
            HighlightSavedMessage saveMsg = (HighlightSavedMessage)busMessage;
            askSaveAsAlbum(saveMsg.getLabel());
        } else if (busMessage instanceof AlveLinUpdateUIMessage) {
            refreshHeaders();
        } else if(busMessage instanceof NewTodayFeatureMessage) {
            reloadCards();
        }
    }

    @Override
    protected LabelsViewController createPresenter() {
        // Gives the presenter this fragment's montage player as its callback.
        LabelCallback movePresenter = MontagePlayer.forFragment(this);
        return new LabelHighlightsController(this, (ScreenView)getHostActivity(), movePresenter);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return concatAdapter;
    }

    @Override
    protected boolean isAdapterEmpty() {
        // A composite holding only one of the rows matched by isPlaceholderOnly counts as empty,
        // just like one with no rows.
        return isPlaceholderOnly() || concatAdapter.getItemCount() == 0;
    }

    @Override
    public void flush() {
        // Tracks the highlights screen view only when the host activity is a MainView.
        if(getHostActivity() instanceof MainView){
            AnalyticsHolder.monitor.trackEvent(Event.SCREEN_HIGHLIGHT_VIEW, null);
        }
    }

    @Override
    protected void setupList(View v) {
        super.setupList(v);

        // Runs after super.setupList, so that list is already set up when the touch helper
        // attaches to it.
        attachSwipeHandler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result for request code 123. A chosen label moves the current label, and a
        // new name renames it. A result other than OK clears the current label. An OK result must
        // carry data, since its extras are read without a null check. super is called for every
        // request code.
        if (requestCode == 123){
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                    Label label = (Label)data.getSerializableExtra("RESULT_LABEL_SELECTED");
                    getPresenter().moveCurrentLabel(label);
                } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                    String newLabelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
                    getPresenter().renameCurrentLabel(newLabelName);
                }
            } else {
                getPresenter().clearCurrentLabel();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus bus = EventBus.getInstance();
        // Each of these three subscriptions has a matching unsubscribe in onDestroy.
        bus.subscribe(HighlightSavedMessage.class, this);
        bus.subscribe(AlveLinUpdateUIMessage.class, this);
        bus.subscribe(NewTodayFeatureMessage.class, this);
        // The feature-usage subscription is held in lifecycleDisposable, and its handler runs on
        // the main thread so it can show dialogs.
        lifecycleDisposable().add(FeatureUsageObserver.Companion.getInstance().getSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(feature -> handleFeatureUsage((int)feature)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Unsubscribes before super.onDestroy, so no bus message reaches the fragment during or
        // after teardown.
        EventBus bus = EventBus.getInstance();
        bus.unsubscribe(HighlightSavedMessage.class, this);
        bus.unsubscribe(AlveLinUpdateUIMessage.class, this);
        bus.unsubscribe(NewTodayFeatureMessage.class, this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Steps on each resume: blog check, notification highlight, log of discarded features,
        // card reload, hint refresh, then any deferred rating dialog.
        checkBlogPrompt();
        handleNotificationIntent();
        LogUtils.info("HighlightsFragment", HighlightsFragment::resumeSnapshotMessage);
        reloadCards();
        refreshFeatureHints();
        showPendingLabelDialog();
    }

    /**
     * Does nothing before createLabelsAdapter. It sets the placeholder from the presenter first,
     * then refreshHeader sets it again after the pic-of-the-day data loads.
     */
    public void refreshHeaders() {
        if(itemsAdapter != null) {
            boolean emptyStateVisible = presenter.isEmptyStateVisible();
            setPlaceholderVisible(emptyStateVisible);
            itemsAdapter.loadAlveLin(this::refreshHeader);
        }
    }

    @Override
    public void onVisible() {
        // Each time the screen becomes visible, the pic-of-the-day section and the feature hints
        // are refreshed.
        super.onVisible();
        refreshHeaders();
        refreshFeatureHints();
    }

    @Override
    public boolean supportsMultiselect() { return false; }

    @Override
    public boolean startMultiselect(Label label) { return false; }
}
