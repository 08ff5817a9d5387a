/*
 * Runs a grid puzzle screen whose pieces are swapped by the user, wired in a model-view-intent
 * style. Piece swaps, menu taps and back presses become PuzzleAction values pushed into a
 * PublishSubject, which PuzzleViewModel consumes through bind. The view model's states stream is
 * deduplicated and rendered on the main thread, building or updating the grid adapter. Its events
 * stream drives one-shot effects such as tooltips, sharing, dialogs, error reporting and
 * finishing. Both subscriptions live in a CompositeDisposable cleared in onDestroy, and the help
 * item's enabled flag is cached so the options menu can be re-prepared from it.
 */
package com.gallavio.android.activities.puzzle

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.gallavio.android.AppInitializer
import com.gallavio.android.NonFatalError
import com.gallavio.android.TooltipManager
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.NotificationAnalytics
import com.gallavio.client.controller.ToastHelper
import com.gallavio.client.share.intent.impl.ChooserSharer
import com.gallavio.client.share.intent.impl.IntentProvider
import com.gallavio.util.Log
import com.gallavio.zefiro.R
import common.Optional
import app.ui.binding.ActPuzzleBinding
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import it.sephiroth.android.library.tooltip.Tooltip
import app.analytics.AnalyticsHolder
import app.mvi.ViewModelFactories
import puzzle.PuzzleAction
import puzzle.PuzzleViewModel
import puzzle.GallerySourceProvider
import puzzle.ViewState
import schedulers.MainThreadScheduler
import app.screen.ScreenView
import share.ShareIntent
import app.ui.BaseActivity
import app.wiring.AppFactory

class PuzzleActivity : BaseActivity(), ScreenView, PieceDragListener.OnPieceSwapListener {
    private lateinit var binding: ActPuzzleBinding

    private val rowsCount by lazy {
        resources.getInteger(R.integer.puzzle_rows_count)
    }

    /**
     * Used both by the view model and as the GridLayoutManager span count, so the rendered grid
     * has as many columns as the model.
     */
    private val columnsCount by lazy {
        resources.getInteger(R.integer.puzzle_columns_count)
    }

    /**
     * Null until the first state with a puzzle arrives, and reset to null when the puzzle
     * disappears, so the next puzzle gets a fresh adapter and layout manager.
     */
    private var adapter: PuzzlePieceAdapter? = null
    private val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    private val disposables = CompositeDisposable()
    /**
     * Menu items are only touched in onPrepareOptionsMenu, so the last rendered value is kept
     * here; false keeps help disabled until a state arrives.
     */
    private var helpEnabled: Boolean = false

    private lateinit var viewModel: PuzzleViewModel
    /**
     * Created in onCreate; a swap or menu callback before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var intents: PublishSubject<PuzzleAction>

    override fun getScreenActivity(): Activity = this

    override fun getScreenId() = Controller.ScreenID.PUZZLE_SCREEN_ID

    override fun onPiecesSwapped(from: Int, to: Int) {
        intents.onNext(PuzzleAction.Swap(from, to))
    }

    /**
     * Does not call super, so back never finishes the screen directly; the activity only closes
     * when the view model emits Exit. The toolbar home button is routed here too.
     */
    override fun onBackPressed() {
        intents.onNext(PuzzleAction.Solve)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationAnalytics.trackClickFromIntent(intent)
        binding = ActPuzzleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        menuInflater.inflate(R.menu.menu_puzzle_bottom, binding.bottomToolbar.menu)
        for (i in 0 until binding.bottomToolbar.menu.size()) {
            val menuItem = binding.bottomToolbar.menu.getItem(i)
            menuItem.setOnMenuItemClickListener { handleMenuItem(it) }
        }

        intents = PublishSubject.create()
        // ViewModelProvider keeps the view model across configuration changes, so buildViewModel
        // runs only when none exists yet for this activity.
        viewModel = ViewModelProvider(this, ViewModelFactories.create { buildViewModel() })
            .get(PuzzleViewModel::class.java)
        // distinctUntilChanged drops states equal to the previous one, and observeOn moves
        // rendering to the main thread because it touches views. An error ends this subscription
        // after the handler runs.
        disposables.add(
            viewModel.states.distinctUntilChanged()
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::renderViewState, RenderStateErrorHandler)
        )

        disposables.add(
            viewModel.events
                .observeOn(MainThreadScheduler.get())
                .subscribe(this::handleEvent, RenderEventErrorHandler)
        )

        // The callback pushes an Undo action back into the same subject the view model is bound
        // to.
        viewModel.bind(intents) {
            intents.onNext(PuzzleAction.Undo)
        }
    }

    override fun onDestroy() {
        // Disposing the subscriptions here stops states and events from reaching a destroyed
        // activity's views.
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_puzzle_top, menu)
        return true
    }

    /**
     * Items handled by handleMenuItem report consumption; any other id falls through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (handleMenuItem(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // Reapplies the cached flag; invalidateOptionsMenu in renderViewState triggers this method
        // after every rendered state.
        menu.findItem(R.id.menuid_puzzle_help)?.apply { isEnabled = helpEnabled }
        return true
    }

    private fun buildViewModel() = PuzzleViewModel(
        bitmapProvider = GallerySourceProvider(),
        rows = rowsCount,
        columns = columnsCount,
        cropRatio = 1.3333333333333333,
        analytics = AnalyticsHolder.monitor,
        puzzleCustomization = AppFactory.createSyncSettings()
    )

    /**
     * Shared by the top options menu and the bottom toolbar listeners; each handled id emits one
     * action and returns true, and unknown ids return false.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_puzzle_one_more -> {
                intents.onNext(PuzzleAction.Redo)
                true
            }

            R.id.menuid_puzzle_share -> {
                intents.onNext(PuzzleAction.Hint)
                true
            }

            R.id.menuid_puzzle_help -> {
                intents.onNext(PuzzleAction.Reset)
                true
            }

            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> false
        }
    }

    /**
     * For example, a null puzzle clears the grid, the first non-null puzzle creates an adapter
     * with a span of columnsCount, and later puzzles replace the adapter's puzzle and rebind every
     * item.
     */
    private fun renderViewState(viewState: ViewState) {
        if (viewState.puzzle == null) {
            adapter = null
            binding.puzzleGridView.layoutManager = null
            binding.puzzleGridView.adapter = null
        } else {
            // Copied to a local val so Kotlin can smart-cast the mutable field to non-null.
            val currentAdapter = adapter
            if (currentAdapter == null) {
                adapter = PuzzlePieceAdapter(
                    viewState.puzzle,
                    binding.puzzleContainer,
                    this,
                    this
                )
                binding.puzzleGridView.layoutManager = GridLayoutManager(this, columnsCount)
                binding.puzzleGridView.adapter = adapter
            } else {
                currentAdapter.puzzle = viewState.puzzle
                currentAdapter.notifyDataSetChanged()
            }

            // Runs on each rendered state holding a solved puzzle; when the animation completes it
            // shows the one-more tooltip.
            if (viewState.puzzle.isSolved()) {
                PuzzleAnimations.celebrate(
                    binding.puzzleContainer,
                    binding.puzzleCelebrating,
                    ::showOneMoreTooltip
                )
            }
        }

        // Spinner and puzzle are shown alternately; INVISIBLE keeps the container's layout space
        // while loading.
        binding.puzzleSpinner.visibility = if (viewState.loading) View.VISIBLE else View.INVISIBLE
        binding.puzzleContainer.visibility = if (viewState.loading) View.INVISIBLE else View.VISIBLE
        // Enabled only for a non-null, solved puzzle; a missing puzzle yields false.
        binding.bottomToolbar.findViewById<View>(R.id.menuid_puzzle_share).isEnabled =
            viewState.puzzle?.isSolved() ?: false
        helpEnabled = viewState.helpEnabled
        invalidateOptionsMenu()
    }

    /**
     * Maps each one-shot effect from the view model to a single UI action.
     */
    private fun handleEvent(event: PuzzleViewModel.Effect) =
        when (event) {
            is PuzzleViewModel.Effect.Ready -> showNewPuzzleTooltip()
            is PuzzleViewModel.Effect.SendShareIntent ->
                ChooserSharer.create(
                    ShareIntentProvider(event),
                    applicationContext, controller.syncManager, controller.sourceManager, controller
                ).share()

            is PuzzleViewModel.Effect.ShowCloseWarning -> showCloseWarning()

            is PuzzleViewModel.Effect.Exit -> {
                finish()
            }

            is PuzzleViewModel.Effect.GenericError -> {
                showGenericError()
                // The failure is shown to the user, logged and reported as a non-fatal error with
                // the effect's throwable.
                Log.error(TAG, { "Error!" }, event.throwable)
                NonFatalError.of(TAG).report(event.throwable)
            }
        }

    private fun showCloseWarning() {
        // Dialog has no title; the first button runs a no-op and the second pushes an action into
        // intents rather than finishing, so closing still goes through the view model.
        AppFactory.getDialogManager()
            .showTwoButtonDialog(
                this,
                null,
                getString(R.string.puzzle_close_warning_message),
                getString(R.string.puzzle_close_warning_option_keep_playing),
                KeepPlayingAction,
                getString(R.string.puzzle_close_warning_option_close),
                { intents.onNext(PuzzleAction.Shuffle) })
    }

    /**
     * Adapts a share effect to IntentProvider, emitting its intent immediately as a present
     * Optional.
     */
    private class ShareIntentProvider(
        val effect: PuzzleViewModel.Effect.SendShareIntent
    ) : IntentProvider {
        override fun getIntent() =
            Single.just(Optional.of(ShareIntent(effect.intent)))
    }

    private fun showGenericError() {
        // The toast is looked up by a localized string key rather than a resource id.
        ToastHelper.showLocalizedToast("common_something_went_wrong_please_try_again")
    }

    private fun showNewPuzzleTooltip() {
        // Anchored below the puzzle grid; the close policy dismisses on any touch without
        // consuming it, so the touch still reaches the grid.
        TooltipManager.showTooltipWithListener(
            this,
            binding.puzzleGridView,
            getString(R.string.puzzle_tooltip_new_puzzle),
            Tooltip.Gravity.BOTTOM,
            Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME
        )
    }

    private fun showOneMoreTooltip() {
        // Anchored above the one-more item of the bottom toolbar, using the same non-consuming
        // close policy.
        TooltipManager.showTooltipWithListener(
            this,
            binding.bottomToolbar.findViewById(R.id.menuid_puzzle_one_more),
            getString(R.string.puzzle_tooltip_one_more),
            Tooltip.Gravity.TOP,
            Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME
        )
    }

    /**
     * Lets the keep-playing button just dismiss the dialog without sending any action.
     */
    private object KeepPlayingAction : Runnable {
        override fun run() {} // Do nothing
    }

    private companion object {
        private const val TAG = "PuzzleActivity"

        /**
         * Separate handlers give state and event stream failures distinct report labels; each is
         * logged and reported, and the failed stream is not resubscribed.
         */
        object RenderStateErrorHandler : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                Log.error(TAG, { "Error!" }, t)
                NonFatalError.of(TAG, "render view state").report(t)
            }
        }

        object RenderEventErrorHandler : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                Log.error(TAG, { "Error!" }, t)
                NonFatalError.of(TAG, "render event").report(t)
            }
        }
    }
}
