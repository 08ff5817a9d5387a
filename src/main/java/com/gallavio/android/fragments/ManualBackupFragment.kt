/*
 * A screen that lets the user browse media buckets, select items inside a bucket and ask for them
 * to be uploaded, driven by a ManualBackupViewModel. User actions become Intent2 values pushed
 * into a PublishSubject that is bound to the view model in onStart. Emitted view states go to
 * renderState, which swaps list adapters, the title, the hint and the options menu. One-shot
 * effects go to processEvent, which may end the host activity with a result. The binding exists
 * only between onViewCreated and onDestroyView, the intent subject is recreated on each onStart
 * and completed in onStop, and the grid's column count comes from the measured list width or from
 * a layout dialog.
 */
package com.gallavio.android.fragments

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import callbacks.Callback
import functional.Supplier
import com.gallavio.android.AppInitializer
import com.gallavio.android.NonFatalError
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.GridSpacingItemDecoration
import com.gallavio.manualbackup.ManualBackupViewModel
import com.gallavio.manualbackup.ManualBackupViewModel.Effect
import com.gallavio.manualbackup.ManualBackupViewModel.Intent2
import com.gallavio.manualbackup.ManualBackupViewModel.ViewState
import com.gallavio.manualbackup.MediaStoreBucket
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.util.LogUtils
import com.gallavio.zefiro.R
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import app.platform.ServiceLocator
import messages.MessageLookup
import app.mvi.ViewModelFactories
import schedulers.MainThreadScheduler
import app.screen.ScreenNavigator
import app.screen.ScreenView
import app.ui.binding.ManualBackupBinding
import app.wiring.AppFactory
import kotlin.math.max

class ManualBackupFragment : BaseFragment(R.layout.fragment_manual_backup) {
    /**
     * Lazy, so declaring this before appInitializer is harmless: appInitializer is resolved on
     * first access, not at construction.
     */
    private val displayManager: ScreenNavigator by lazy {
        appInitializer.homeScreen
    }

    private val localization: MessageLookup by lazy {
        appInitializer.localization
    }

    private val appInitializer: AppInitializer by lazy {
        AppInitializer.getInstance()
    }
    
    /**
     * Both are assigned only in onStart, so sending an intent before the first onStart throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ManualBackupViewModel
    private lateinit var intents: PublishSubject<Intent2>
    
    /**
     * Non-null only between onViewCreated and onDestroyView; getBinding throws outside that
     * window.
     */
    private var binding: ManualBackupBinding? = null

    /**
     * Menu resource chosen by the current state; null leaves the options menu empty.
     */
    private var menuResId: Int? = null
    /**
     * Lives on the fragment, so a chosen column count survives view recreation and is reused by
     * the new GridLayoutManager.
     */
    private var spanCount = 2

    /**
     * Error handler for the states stream. In RxJava an error ends the subscription, so no further
     * states render until the next onStart subscribes again.
     */
    private object ErrorLogger : Consumer<Throwable> {
        private object RenderErrorMessage : Supplier<String> {
            override fun get() = "Error!"
        }

        override fun accept(e: Throwable) {
            LogUtils.logError(TAG, RenderErrorMessage, e)
            NonFatalError.of(TAG, "render view state").report(e)
        }
    }

    /**
     * Same handling as ErrorLogger, but for the effects stream, reported under a different label.
     */
    private object EventErrorLogger : Consumer<Throwable> {
        private object EventErrorMessage : Supplier<String> {
            override fun get() = "Error!"
        }

        override fun accept(e: Throwable) {
            LogUtils.logError(TAG, EventErrorMessage, e)
            NonFatalError.of(TAG, "render event").report(e)
        }
    }

    /**
     * Log message used when a GenericError effect arrives.
     */
    private object ErrorMessage : Supplier<String> {
        override fun get() = "Error!"
    }

    private fun getBinding() = binding!!

    // One column per 160dp of list width, never fewer than two
    private fun calculateSpanCount(): Int {
        // For example, 1080 px at density 2.625 is about 411 dp, 411 / 160 truncates to 2. 1440 px
        // at density 2.0 is 720 dp, giving 4. Before measurement the width is 0, which falls back
        // to 2.
        val width = getBinding().recyclerView.measuredWidth.toFloat()
        return max((width / resources.displayMetrics.density / 160).toInt(), 2)
    }

    private fun showErrorMessage() {
        displayManager.postToast(localization.getMessage("common_something_went_wrong_please_try_again"))
    }

    /**
     * Only valid after onStart has created the subject; after onStop the subject is completed and
     * further values are ignored.
     */
    fun sendBackIntent() {
        intents.onNext(Intent2.BackPressedIntent)
    }

    /**
     * With no selection this reads "select items"; with 3 selected the indexed message receives 3.
     */
    private fun getSelectionTitle(state: ViewState.ShowItems) =
        if (state.selected.isEmpty()) {
            localization.getMessage("actionbar_select_items")
        } else {
            localization.getIndexedMessage("actionbar_items_selected", state.selected.size)
        }

    /**
     * The empty check must come first: with zero items and zero selected, 0 == 0 would otherwise
     * choose the all-selected menu.
     */
    private fun getSelectionMenuRes(state: ViewState.ShowItems) = when {
        state.selected.isEmpty() -> R.menu.menu_manual_backup_no_items_selected
        state.selected.size == state.items.size -> R.menu.menu_manual_backup_all_items_selected
        else -> R.menu.menu_manual_backup_items_selected
    }

    private fun getBucketsMenuRes() = R.menu.menu_manual_backup_buckets

    private fun getDefaultTitle() = localization.getMessage("actionbar_select_items")

    private fun renderState(state: ViewState) {
        when (state) {
            is ViewState.LoadingViewState -> {
                // INVISIBLE, unlike GONE, keeps the list's layout space, so its measured width
                // stays usable for the span calculation.
                getBinding().spinner.visibility = View.VISIBLE
                getBinding().recyclerView.visibility = View.INVISIBLE
                setMenuResId(null)
                getBinding().hintText.text = ""
            }

            is ViewState.ShowBuckets -> {
                getBinding().spinner.visibility = View.INVISIBLE
                getBinding().recyclerView.visibility = View.VISIBLE

                // A new bucket adapter is built on every ShowBuckets state; clicks feed
                // BucketClicked back into the intent stream.
                getBinding().recyclerView.adapter = ManualBackupBucketAdapter(
                    context = requireContext(),
                    buckets = state.buckets,
                    onBucketSelectedListener = Callback<MediaStoreBucket> { intents.onNext(Intent2.BucketClicked(bucket = it)) }
                )

                setActivityTitle(getDefaultTitle())
                setMenuResId(getBucketsMenuRes())
                getBinding().hintText.text = localization.getMessage("folder_view_hint_message")
            }

            is ViewState.ShowItems -> {
                getBinding().spinner.visibility = View.INVISIBLE
                getBinding().recyclerView.visibility = View.VISIBLE

                // Coming from the bucket list the adapter is a ManualBackupBucketAdapter, so a new
                // item adapter is created; later selection changes update the existing one in
                // place.
                val adapter = getBinding().recyclerView.adapter

                if (adapter is ManualBackupAdapter) {
                    adapter.updateItems(
                        items = state.items,
                        selected = state.selected
                    )
                } else {
                    getBinding().recyclerView.adapter = ManualBackupAdapter(
                        context = requireContext(),
                        items = state.items,
                        selected = state.selected,
                        onBucketSelectedListener = Callback<MediaStoreItem> { intents.onNext(Intent2.ItemClicked(it)) }
                    )
                }

                setActivityTitle(getSelectionTitle(state))
                setMenuResId(getSelectionMenuRes(state))
                getBinding().hintText.text = localization.getMessage("upload_hint_message")
            }
        }
    }

    private fun processEvent(event: Effect) {
        when (event) {
            is Effect.GenericError -> {
                showErrorMessage()
                LogUtils.logError(TAG, ErrorMessage, event.throwable)
                NonFatalError.of(TAG).report(event.throwable)
            }
            is Effect.Exit -> {
                // If the fragment has no host activity the effect is dropped.
                val activity = getHostActivity() ?: return

                // A positive count returns RESULT_OK with the count as an extra; zero returns
                // RESULT_CANCELED with no data.
                if (event.uploadedItemsCount > 0) {
                    val intent = Intent().apply {
                        putExtra(EXTRA_UPLOADED_ITEMS_COUNT, event.uploadedItemsCount)
                    }

                    activity.setResult(Activity.RESULT_OK, intent)
                } else {
                    activity.setResult(Activity.RESULT_CANCELED)
                }

                activity.finish()
            }
        }
    }

    private fun setActivityTitle(title: String) {
        requireActivity().title = title
    }

    /**
     * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which inflates the
     * stored resource.
     */
    private fun setMenuResId(menuResId: Int?) {
        this.menuResId = menuResId
        requireActivity().invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment never receives the options menu callbacks.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = ManualBackupBinding.bind(view)
        // Decoration and layout manager go on each newly bound view; the old view is discarded
        // with its decorations.
        getBinding().recyclerView.addItemDecoration(GridSpacingItemDecoration(
            resources.getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page)))
        getBinding().recyclerView.layoutManager = GridLayoutManager(requireContext(), spanCount)
        registerLayoutListener()
    }

    override fun onStart() {
        super.onStart()

        // A fresh subject is required because the previous one was completed in onStop and cannot
        // emit again.
        intents = PublishSubject.create()
        // The provider keeps the view model in the fragment's store, so the factory runs only when
        // none exists yet; later starts rebind the same instance.
        viewModel = ViewModelProvider(this, ViewModelFactories.create {
            AppFactory.createManualBackupInteractor(requireContext())
        }).get(ManualBackupViewModel::class.java)

        // distinctUntilChanged skips a state equal to the previous one, relying on ViewState
        // equality, and both streams are observed on the main thread because they touch views.
        lifecycleDisposable().add(viewModel.states
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe(::renderState, ErrorLogger))

        lifecycleDisposable().add(viewModel.events
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe(::processEvent, EventErrorLogger))

        // The mounted callback pushes ScreenOpened into the same subject that was just bound.
        viewModel.bind(intents, mounted = {
            intents.onNext(Intent2.ScreenOpened)
        })
    }

    override fun onStop() {
        super.onStop()

        // Completing the subject tells the bound view model that this fragment's intents have
        // ended.
        intents.onComplete()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menuResId?.let { inflater.inflate(it, menu) }
    }

    /**
     * Returns true for the four handled ids; any other id returns false so other handlers can take
     * it.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.menu_manual_backup_select_all -> {
            intents.onNext(Intent2.SelectAllIntent)
            true
        }

        R.id.menu_manual_backup_upload -> {
            intents.onNext(Intent2.UploadClickedIntent)
            true
        }

        R.id.menu_manual_backup_select_none -> {
            intents.onNext(Intent2.SelectNoneIntent)
            true
        }

        R.id.menu_manual_backup_layout -> {
            showLayoutDialog()
            true
        }

        else -> false
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Width changes on rotation, so the columns are recomputed after the next layout pass.
        registerLayoutListener()
    }

    private fun registerLayoutListener() {
        getBinding().recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on first call, so each registration computes the
                    // span count once, after the list has been measured.
                    getBinding().recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    applySpanCount(calculateSpanCount())
                }
            })
    }

    private fun showLayoutDialog() {
        // Keys are column counts and values their labels.
        val itemMap = hashMapOf(
            1 to localization.getMessage("actionbar_action_layout_huge"),
            2 to localization.getMessage("actionbar_action_layout_large"),
            3 to localization.getMessage("actionbar_action_layout_medium"),
            4 to localization.getMessage("actionbar_action_layout_small"),
            5 to localization.getMessage("actionbar_action_layout_tiny")
        )

        // The dialog preselects the label whose key equals the current spanCount. The chosen index
        // is mapped back to a key through the same key set, so the labels and the selection stay
        // in one order.
        ServiceLocator.getDialogManager().showRadioDialog(
            getHostActivity() as ScreenView,
            localization.getMessage("actionbar_action_layout"),
            itemMap.values.toTypedArray<CharSequence>(),
            itemMap.keys.indexOf(spanCount),
            localization.getMessage("dialog_ok"),
            java.util.function.Consumer<Int> { selection ->
                applySpanCount(itemMap.keys.elementAt(selection))
            })
    }

    /**
     * Updates the stored count and the grid, then rebinds every cell so the items take their new
     * size.
     */
    private fun applySpanCount(count: Int) {
        spanCount = count
        getBinding().recyclerView.apply {
            (layoutManager as? GridLayoutManager)?.spanCount = count
            adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        private const val TAG = "ManualBackupFragment"
        /**
         * Extra key carrying the uploaded item count in the activity result.
         */
        private const val EXTRA_UPLOADED_ITEMS_COUNT = "RESULT_UPLOADED_ITEMS_COUNT"
    }
}
