/*
 * Gallery screen that drives a floating action button with a speed-dial menu for upload, collage
 * and montage. Which entries appear depends on two premium statuses that arrive as Rx streams,
 * subscribed in onViewCreated and cleared in onDestroyView. onFabClicked stores the button and
 * wires its click and scroll handling. A click either opens the upload screen or builds the menu
 * from the current statuses. Collage and montage entries start a support action mode whose
 * callback turns multi-select on, and the controller holds that mode, so selection state is shared
 * between the controller and this class. Hook entries open the promoted plan screen instead.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.ControllerActivity;
import com.gallavio.android.controller.ActionModeBusCallback;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeatureEnabledChecker;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.dal.PremiumFeatureHookStatus;
import com.gallavio.util.RxUtils;
import com.gallavio.util.SpanUtils;
import com.gallavio.zefiro.R;
import fab.FabListener;
import app.analytics.AnalyticsHolder;
import schedulers.MainThreadScheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.CompositeDisposable;
import styling.TextHelper;
import analytics.monitor.AnalyticsFlusher;
import app.wiring.AppFactory;

import uk.co.markormesher.android_fab.FloatingActionButton;
import uk.co.markormesher.android_fab.SpeedDialMenuAdapter;
import uk.co.markormesher.android_fab.SpeedDialMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GalleryChronologicalView extends ControllerActivity implements AnalyticsFlusher, FabListener {

	/**
	 * Shared by all attachScrollListener calls; the anonymous listener captures the button passed
	 * to the first call that creates it.
	 */
	@Nullable
	private RecyclerView.OnScrollListener scrollListener = null;
	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Montage status, fed by the user feature cache stream; it decides between the Montage and
	 * MontageHook entries.
	 */
	private PremiumFeatureHookStatus hookStatus = PremiumFeatureHookStatus.FeatureNotSupported;
	/**
	 * Collage status, fed by the subscription bridge stream; it decides between the Collage and
	 * CollageHook entries.
	 */
	private PremiumFeatureHookStatus promotedHookStatus = PremiumFeatureHookStatus.FeatureNotSupported;

	/**
	 * Does nothing when no mode is active; otherwise the mode is finished and then cleared from
	 * the controller, so isActionModeActive turns false.
	 */
	private void dismissActionMode() {
		if (getActionMode() != null) {
			getActionMode().finish();
			setActionMode(null);
		}
	}

	/**
	 * True when either status is active or can be unlocked by the promoted plan; with both at
	 * FeatureNotSupported the button skips the menu and goes straight to upload.
	 */
	private boolean isPremiumHookActive() {
		return hookStatus == PremiumFeatureHookStatus.FeatureActive ||
			   hookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan ||
			   promotedHookStatus == PremiumFeatureHookStatus.FeatureActive ||
			   promotedHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan;
	}

	private AndroidFullSourceViewController getController() {
		return (AndroidFullSourceViewController) getPresenter();
	}

	/**
	 * Keys are checked in a fixed order, so a bundle holding both the label and the magic folder
	 * key gets Mosaic. Only the magic folder key without a label key yields Grid; a null bundle or
	 * none of the keys gives Mosaic.
	 */
	@Override
	public ThumbnailsGridView.LayoutType getLayoutType() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("EXTRA_FILTER_BY_LABEL")) {
				return ThumbnailsGridView.LayoutType.Mosaic;
			} else if (bundle.containsKey("EXTRA_FILTER_BY_MAGIC_FOLDER")) {
				return ThumbnailsGridView.LayoutType.Grid;
			} else if (bundle.containsKey("EXTRA_FILTER_BY_SERVICE")) {
				return ThumbnailsGridView.LayoutType.Mosaic;
			} else if (bundle.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
				return ThumbnailsGridView.LayoutType.Mosaic;
			}
		}
		return ThumbnailsGridView.LayoutType.Mosaic;
	}

	/**
	 * The controller keeps the current mode, read through getDataSource and written through
	 * setSelectionMode, so this is null whenever no selection mode is running.
	 */
	@Nullable
	private ActionMode getActionMode() {
		return getController().getDataSource();
	}

	private boolean isActionModeActive() {
		return getActionMode() != null;
	}

	private void handleFabClick(@NonNull FloatingActionButton fab, @SuppressWarnings("unused") @NonNull
			View v) {
		// With zero items the && short-circuits, so no menu is built and the upload screen opens.
		// With items, setupFabMenu returns false when no premium status is active, which also
		// leads to upload.
		boolean hasItems = getController().getItemCount() != 0;
		if (hasItems && setupFabMenu(fab)) {
			fab.openSpeedDialMenu();
		} else {
			openUploadScreen();
		}
	}

	/**
	 * Logs an overflow event only when the value equals one of the two multiselect menu ids; any
	 * other value logs nothing.
	 */
	private static void trackOverflowMenuItem(int columnCount, @NonNull FloatingActionButton fab) {
		if (columnCount == R.id.menuid_multiselect_playmontage) {
			AnalyticsHolder.monitor.logEvent(Event.MENU_ITEM_GALLERY_CREATE_MOVIE_FROM_OVERFLOW);
		} else if (columnCount == R.id.menuid_multiselect_viewcollage) {
			AnalyticsHolder.monitor.logEvent(Event.MENU_ITEM_GALLERY_CREATE_COLLAGE_FROM_OVERFLOW);
		}
	}

	/**
	 * Logs the gallery screen event each time a flush is requested.
	 */
	@Override
	public void flush() {
		AnalyticsHolder.monitor.logEvent(Event.SCREEN_GALLERY_VIEW);
	}

	/**
	 * Rx consumer target; it runs on the main thread because the stream observes there, so click
	 * handlers read the latest value.
	 */
	private void setHookStatus(PremiumFeatureHookStatus status) throws Exception {
		hookStatus = status;
	}

	private void setPromotedHookStatus(PremiumFeatureHookStatus status) throws Exception {
		promotedHookStatus = status;
	}

	private boolean canCreateCollage() {
		return getController().viewCollageSelection();
	}

	private void onCollageFabClicked(@NonNull FloatingActionButton fab) {
		AnalyticsHolder.monitor.logEvent(Event.MENU_ITEM_GALLERY_CREATE_COLLAGE_FROM_FAB);
		// The collage check runs only later, when the user taps the action mode's next item.
		startActionMode(fab, this::canCreateCollage);
	}

	private void onCollageHookClicked() {
		AnalyticsHolder.monitor.logEvent(Event.COLLAGE_HOOK);
		openPromotedPlanScreen();
	}

	private boolean canCreateMovie() {
		return getController().playMontageSelection();
	}

	private void onMovieFabClicked(@NonNull FloatingActionButton fab) {
		AnalyticsHolder.monitor.logEvent(Event.MENU_ITEM_GALLERY_CREATE_MOVIE_FROM_FAB);
		startActionMode(fab, this::canCreateMovie);
	}

	/**
	 * Any running mode is finished first, so only one selection mode exists at a time; the new
	 * mode is stored in the controller and the action bar is refreshed afterwards.
	 */
	private void startActionMode(@NonNull FloatingActionButton fab, @NonNull BooleanTask action) {
		dismissActionMode();
		setActionMode(getHostActivity().startSupportActionMode(new SelectionActionModeCallback(fab, action)));
		getPresenter().updateActionBar();
	}

	private void setActionMode(@Nullable ActionMode actionMode) {
		getController().setSelectionMode(actionMode);
	}

	private void onMovieHookClicked() {
		AnalyticsHolder.monitor.logEvent(Event.MOVIE_HOOK_FROM_MENU_ITEM);
		openPromotedPlanScreen();
	}

	/**
	 * Consumes the key only when it is back and the speed dial is open, closing the menu. Any
	 * other key returns false so normal handling continues.
	 */
	private static boolean handleBackKey(FloatingActionButton fab, View v,
										 int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && fab.isSpeedDialMenuOpen()) {
			fab.closeSpeedDialMenu();
			return true;
		}
		return false;
	}

	private void openUploadScreen() {
		Controller.getInstance().getSyncManager().showScreenForItem(
				Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID,
				getRefreshPlugin());
	}

	private void openPromotedPlanScreen() {
		Controller.getInstance().getSyncManager().showScreenById(
				Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
	}

	/**
	 * Each option pairs an icon with a label. Hook variants share the plain entry's resources and
	 * differ only by premiumHook, which styles the label; createFabItems sends their taps to the
	 * promoted plan screen.
	 */
	private enum FabOption {
		Upload(R.drawable.ic_fab_menu_upload_tint, R.string.menu_upload, false),
		Collage(R.drawable.ic_fab_menu_collage_tint, R.string.menu_item_play_collage, false),
		CollageHook(R.drawable.ic_fab_menu_collage_tint, R.string.menu_item_play_collage, true),
		Montage(R.drawable.ic_fab_menu_montage_tint, R.string.menu_item_play_montage, false),
		MontageHook(R.drawable.ic_fab_menu_montage_tint, R.string.menu_item_play_montage, true);
		int iconResId;
		int labelResId;
		boolean premiumHook;

		FabOption(int iconResId, int labelResId, boolean premiumHook) {
			this.iconResId = iconResId;
			this.labelResId = labelResId;
			this.premiumHook = premiumHook;
		}
	}

	/**
	 * Upload is always first. Collage follows from promotedHookStatus and montage from hookStatus;
	 * FeatureNotSupported or any other status adds nothing. Example: promotedHookStatus
	 * FeatureActivatableByPromotedPlan and hookStatus FeatureActive give Upload, CollageHook,
	 * Montage.
	 */
	@NonNull
	private List<FabOption> buildFabOptions() {
		List<FabOption> options = new ArrayList<>();
		options.add(FabOption.Upload);
		switch (promotedHookStatus) {
			case FeatureActivatableByPromotedPlan:
				options.add(FabOption.CollageHook);
				break;
			case FeatureActive:
				options.add(FabOption.Collage);
				break;
		}
		switch (hookStatus) {
			case FeatureActivatableByPromotedPlan:
				options.add(FabOption.MontageHook);
				break;
			case FeatureActive:
				options.add(FabOption.Montage);
				break;
		}
		return options;
	}

	/**
	 * Builds one menu item per option, in the same order. The Collage and Montage actions capture
	 * the button so the later action mode can hide and show it.
	 */
	@NonNull
	private List<FabItem> createFabItems(FloatingActionButton fab, @NonNull Context context) {
		List<FabOption> options = buildFabOptions();
		List<FabItem> items = new ArrayList<>(options.size());
		for (FabOption option : options) {
			Runnable action;
			switch (option) {
				case Collage:
					action = () -> onCollageFabClicked(fab);
					break;
				case CollageHook:
					action = this::onCollageHookClicked;
					break;
				case Montage:
					action = () -> onMovieFabClicked(fab);
					break;
				case MontageHook:
					action = this::onMovieHookClicked;
					break;
				case Upload:
					action = this::openUploadScreen;
					break;
				default:
					// Unreachable with the current enum, since each constant has its own case.
					throw new IllegalStateException("Unexpected value: " + option);
			}
			final SpeedDialMenuItem optionView = new SpeedDialMenuItem(context,
					option.iconResId,
					option.labelResId);
			items.add(new FabItem(option, optionView, action, option.premiumHook));
		}
		return items;
	}

	/**
	 * Runs on every click, so the menu reflects the statuses at tap time. It returns false and
	 * leaves the button untouched when no premium status is active.
	 */
	private boolean setupFabMenu(@NonNull FloatingActionButton fab) {
		if (!isPremiumHookActive()) {
			return false;
		}
		List<FabItem> options = createFabItems(fab, requireContext());
		fab.setSpeedDialMenuAdapter(new FabOptionsAdapter(options));
		@ColorInt int coverColor = ContextCompat.getColor(requireContext(),
				R.color.custom_main_dialog_scrim_color);
		fab.setContentCoverColour(coverColor);
		// Lets the back key close an open speed dial while the button receives key events.
		fab.setOnKeyListener((v, keyCode, event) -> handleBackKey(fab, v, keyCode, event));
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Back first closes an open speed dial and consumes the press; otherwise the parent
		// decides.
		if (listener.isPresent() && listener.get().isSpeedDialMenuOpen()) {
			listener.get().closeSpeedDialMenu();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each stream starts with FeatureNotSupported, so the menu stays off until a real status
		// arrives, and distinctUntilChanged drops repeats. Work is subscribed on io and results
		// are delivered on the main thread, where the fields are read.
		disposables.add(AppFactory.createUserFeatureCache()
				.getMontagesStatus()
				.startWith(PremiumFeatureHookStatus.FeatureNotSupported)
				.distinctUntilChanged()
				.observeOn(MainThreadScheduler.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(this::setHookStatus,
						RxUtils.LOG_ERROR));
		disposables.add(AppFactory.createSubscriptionBridge()
				.getCollageFeatureHookStatus()
				.startWith(PremiumFeatureHookStatus.FeatureNotSupported)
				.distinctUntilChanged()
				.observeOn(MainThreadScheduler.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(this::setPromotedHookStatus,
						RxUtils.LOG_ERROR));
	}

	@Override
	public void onDestroyView() {
		// Stops both status subscriptions so they no longer update fields once the view is gone;
		// clear keeps the container usable for the next onViewCreated.
		disposables.clear();
		super.onDestroyView();
	}

	@Override
	public void setColumnCount(int columnCount) {
		super.setColumnCount(columnCount);
		// Forwards the value to trackOverflowMenuItem only after onFabClicked has stored a button.
		listener.ifPresent(fab -> trackOverflowMenuItem(columnCount, fab));
	}

	/**
	 * Holds the button from the latest onFabClicked. It stays empty until then, which makes
	 * onBackPressed and setColumnCount skip their button steps.
	 */
	private Optional<FloatingActionButton> listener = Optional.empty();

	@Override
	public void onFabClicked(@NonNull FloatingActionButton fab) {
		listener = Optional.of(fab);
		fab.show();
		fab.setOnClickListener((v) -> handleFabClick(fab, v));
		attachScrollListener(fab);
	}

	private void attachScrollListener(@NonNull FloatingActionButton fab) {
		// Nothing is attached when recyclerView is still null at this point.
		if (recyclerView != null) {
			if (scrollListener == null) {
				scrollListener = new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						// During a selection mode the button stays hidden whatever the scroll
						// state.
						if (isActionModeActive()) {
							if (fab.isShown()) {
								fab.hide(false);
							}
							return;
						}
						// Outside selection mode the button reappears once scrolling stops.
						if (newState == RecyclerView.SCROLL_STATE_IDLE && !fab.isShown()) {
							fab.show();
						}
					}

					@Override
					public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						if (isActionModeActive()) {
							if (fab.isShown()) {
								fab.hide(false);
							}
							return;
						}
						// Any vertical movement hides the button; a horizontal-only scroll (dy 0)
						// leaves it as it is.
						if (dy != 0 && fab.isShown()) {
							fab.hide(false);
						}
					}
				};
			}
			// Removing first means repeated onFabClicked calls never register the same listener
			// twice.
			recyclerView.removeOnScrollListener(scrollListener);
			recyclerView.addOnScrollListener(scrollListener);
		}
	}

	@Override
	protected void hideViewOrderItem() {
		// While searching, the item's visibility is left as it is; otherwise it shows only when
		// the server reports the uploaded-field feature.
		if (!getPresenter().isSearching()) {
			viewOrderItem.setVisible(FeatureEnabledChecker.isFeatureEnabled(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER));
		}
	}

	@Override
	protected int getPlaceholderIndex() {
		return 2048;
	}

	/**
	 * Ties a built menu view to its tap action and to the premium flag used for label styling.
	 */
	private static class FabItem {
		final SpeedDialMenuItem optionView;
		final Runnable action;
		final boolean premium;

		public FabItem(FabOption fabOption, SpeedDialMenuItem optionView, Runnable action, boolean premium) {
			this.optionView = optionView;
			this.action = action;
			this.premium = premium;
		}
	}

	/**
	 * Serves the prebuilt items by index, so the order from buildFabOptions is the order shown.
	 */
	private class FabOptionsAdapter extends SpeedDialMenuAdapter {

		private final List<FabItem> options;

		public FabOptionsAdapter(List<FabItem> options) {
			this.options = options;
		}

		@Override
		@ColorInt
		public int getBackgroundColour(int itemIndex) {
			return ContextCompat.getColor(requireContext(), R.color.custom_menu_background_color);
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public SpeedDialMenuItem getMenuItem(Context context, int itemIndex) {
			return options.get(itemIndex).optionView;
		}

		@Override
		public boolean onMenuItemClick(int itemIndex) {
			// Runs the action of the item at that index in the list given to the constructor.
			options.get(itemIndex).action.run();
			return true;
		}

		@Override
		public void onPrepareItemLabel(Context context, int itemIndex, TextView label) {
			// A null label is passed to SpanUtils as null. Premium items get the premium style
			// applied on top of the colored text.
			final CharSequence originalText = options.get(itemIndex).optionView.getLabel();
			final CharSequence coloredText = SpanUtils.createColoredText(originalText == null ? null : originalText.toString(), ContextCompat.getColor(context,
					R.color.custom_menu_foreground_color));
			label.setText(options.get(itemIndex).premium ? TextHelper.applyPremiumStyle(coloredText, context) : coloredText);
			label.setBackgroundResource(R.drawable.fab_rounded_background);
			label.setPadding(
					getResources().getDimensionPixelSize(R.dimen.fab_option_label_padding_left),
					getResources().getDimensionPixelSize(R.dimen.fab_option_label_padding_top),
					getResources().getDimensionPixelSize(R.dimen.fab_option_label_padding_right),
					getResources().getDimensionPixelSize(R.dimen.fab_option_label_padding_bottom));
		}

		@Override
		public float fabRotationDegrees() {
			return 135.0f;
		}
	}

	/**
	 * Selection check run when the next action item is tapped; true means the selection was
	 * handled and the mode can end.
	 */
	private interface BooleanTask {
		boolean run();
	}

	/**
	 * Action mode callback bound to one button and one selection check; it hides the button while
	 * the mode lives and shows it again when the mode ends.
	 */
	private class SelectionActionModeCallback extends ActionModeBusCallback {
		final FloatingActionButton fab;
		final BooleanTask condition;

		public SelectionActionModeCallback(FloatingActionButton fab, BooleanTask condition) {
			this.fab = fab;
			this.condition = condition;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode,
										  Menu menu) {
			super.onCreateActionMode(mode, menu);
			mode.getMenuInflater().inflate(R.menu.menu_gallery_fab_multiselect, menu);
			getPresenter().setMultiSelectMode(true);
			fab.hide(false);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			super.onDestroyActionMode(mode);
			// Multiselect is switched off and deselectAll runs before the mode is cleared from the
			// controller. The button is shown last.
			getPresenter().setMultiSelectMode(false);
			getPresenter().deselectAll();
			setActionMode(null);
			fab.show();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only the next item is handled. If the check returns false the mode stays open, and
			// returning false lets other handlers see the click.
			if (item.getItemId() == R.id.menuid_fab_multiselect_next && condition.run()) {
				dismissActionMode();
				return true;
			}
			return false;
		}
	}

}
