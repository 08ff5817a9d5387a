/*
 * Searches within one folder and shows the results. A view model, obtained through
 * ViewModelProvider, receives intents through a PublishSubject: an InitializeIntent carrying the
 * folder id from the arguments, then debounced query intents from the search field. States are
 * rendered into exactly one of four panels (searching animation, query prompt, no results, result
 * list), and Error effects become toasts. The view binding and the animator are set up in
 * onCreateView and onViewCreated, before onStart subscribes, because render uses both. Each
 * onStart creates a fresh subject, and onStop completes it.
 */
package com.gallavio.folders.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.AnalyticsHolder
import bindings.TextViewObservables
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.ToastHelper
import com.gallavio.folders.DefaultFileDeleter
import com.gallavio.folders.DefaultFileDownloader
import com.gallavio.folders.FolderSearchRepositoryImpl
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.zefiro.R
import app.ui.binding.FoldersSearchBinding
import foldersearch.FoldersSearchViewModel
import android.view.animation.AccelerateDecelerateInterpolator
import io.reactivex.subjects.PublishSubject
import app.mvi.ViewModelFactories
import io.reactivex.android.schedulers.AndroidSchedulers
import app.wiring.AppFactory
import views.ItemImageHelper
import java.util.concurrent.TimeUnit

class FoldersSearchFragment : BaseFragment() {
  companion object {
    const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
  }

  lateinit var viewModel: FoldersSearchViewModel
  /**
   * A new subject replaces the old one on each onStart, after onStop has completed the previous
   * one.
   */
  lateinit var subject: PublishSubject<FoldersSearchViewModel.Intent>
  /**
   * Set in onViewCreated; it must exist before the first state reaches render, which pauses and
   * starts it.
   */
  lateinit var folderSearchingImage: ObjectAnimator

  private var _binding: FoldersSearchBinding? = null
  /**
   * Throws when read outside the window between onCreateView and onDestroyView, where _binding is
   * null.
   */
  private val binding get() = _binding!!

  private fun setupToolbar() {
    hostActivity?.run {
      setSupportActionBar(binding.searchToolbar)
      supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
  }

  private fun bindRecyclerView(entries: List<FoldersViewRepository.SortableEntry>) {
    // A new adapter is built on every non-empty render. Folder clicks do nothing, no action menus
    // are offered, and item clicks go to openItem.
    val adapter =
        FolderListAdapter(
            entries = entries,
            context = requireContext(),
            itemClickHandler = ::openItem,
            folderClickHandler = {},
            folderActionsHandler = null,
            fileActionsHandler = null,
            imageLoader = AppFactory.createImageLoader(requireContext().applicationContext),
            imageUrlProvider = AppFactory.createImageUrlProvider(),
            customization = AppFactory.getCustomization(),
            itemImageHelper = ItemImageHelper(requireContext()),
            secureShareFolderFeatureCompat = AppFactory.getSecureShareFolderFeatureCompat(),
        )
    binding.searchRecyclerView.adapter = adapter
  }

  /**
   * ViewModelProvider calls the factory only when no view model is already stored for this
   * fragment, so the repository is built at most once per stored instance.
   */
  private fun createViewModel(): FoldersSearchViewModel =
      FoldersSearchViewModel(
          FoldersViewRepository(
              searchProvider = FolderSearchRepositoryImpl(),
              fileDeleteHandler = DefaultFileDeleter(),
              fileDownloadHandler = DefaultFileDownloader(),
              mediaClient = AppFactory.createMediaSapi(),
              folderClient = AppFactory.getFolderClient(),
              serverCaps = ServerCaps.fromController(Controller.getInstance()),
          ))

  /**
   * Opens the item with default previewer options, then logs the open event.
   */
  private fun openItem(itemEntry: FoldersViewRepository.ItemEntry) {
    AppFactory.getItemOpener()
        .open(itemEntry.guid, itemEntry.mediaType, PreviewerOption(), this)
    AnalyticsHolder.monitor.logEvent(Event.FOLDERS_ITEM_OPEN)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    _binding = FoldersSearchBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Drops the binding so the destroyed view hierarchy is not held; any later binding access
    // throws.
    _binding = null
  }

  override fun onStart() {
    super.onStart()
    subject = PublishSubject.create()

    viewModel =
        ViewModelProvider(this, ViewModelFactories.create { createViewModel() })
            .get(FoldersSearchViewModel::class.java)
    // distinctUntilChanged skips states equal to the previous one, so render does not rebuild the
    // adapter for a repeated state.
    lifecycleDisposable().add(
        viewModel
            .states
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::render))
    lifecycleDisposable().add(
        viewModel
            .events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handleEvent))

    // The lambda, when run, pushes the initialize intent carrying the folder id; the !! throws if
    // the arguments lack EXTRA_FOLDER_ID.
    viewModel.bind(subject) {
      subject.onNext(
          FoldersSearchViewModel.Intent.InitializeIntent(
              requireArguments().getString(EXTRA_FOLDER_ID)!!))
    }

    // Search as the user types
    binding.searchView.requestFocus()
    // skipInitialValue ignores the text already present at subscription. The filter passes an
    // empty query, so clearing the field is sent, or three or more characters: "ab" is dropped,
    // "abc" passes. debounce sends only the last query after one quiet second, so typing "abc"
    // then "abcd" within a second sends only "abcd".
    val searchQueryIntents =
        TextViewObservables.textChanges(binding.searchView)
            .skipInitialValue()
            .map { it.toString() }
            .filter { it.isEmpty() || it.length > 2 }
            .map { FoldersSearchViewModel.Intent.SearchQueryIntent(it) }
            .debounce(1, TimeUnit.SECONDS)
    // Items, errors and completion from the text stream are forwarded into the subject.
    searchQueryIntents.subscribe(subject)
  }

  override fun onStop() {
    super.onStop()
    // Completing the subject ends the intent stream for this start cycle.
    subject.onComplete()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    _binding = FoldersSearchBinding.bind(view)
    // The layout manager is set here because render attaches adapters later without setting one.
    this.binding.searchRecyclerView.layoutManager = LinearLayoutManager(context)
    setupToolbar()
    setupSearchingAnimation(view)
  }

  private fun setupSearchingAnimation(view: View) {
    // Pulses the searching image between normal size and 1.5 times, 1000 ms each way, repeating in
    // reverse with no end.
    folderSearchingImage =
        ObjectAnimator.ofPropertyValuesHolder(
            view.findViewById<View>(R.id.folders_searching_image),
            PropertyValuesHolder.ofFloat("scaleX", 1.5f),
            PropertyValuesHolder.ofFloat("scaleY", 1.5f))
    folderSearchingImage.apply {
      duration = 1000
      interpolator = AccelerateDecelerateInterpolator()
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
    }
  }

  private fun hideAllViews() {
    binding.searchingLayout.visibility = View.GONE
    // Every render pauses the animation; only the loading branch starts it again.
    folderSearchingImage.pause()
    binding.searchRecyclerView.visibility = View.GONE
    binding.emptySearchView.root.visibility = View.GONE
    binding.emptySearchQuery.visibility = View.GONE
  }

  fun render(viewState: FoldersSearchViewModel.ViewState) {
    hideAllViews()
    // Branch order matters. Loading wins even if entries exist. With no entries, a blank query
    // such as "  " shows the prompt, and a query like "abc" shows the no-results view. Otherwise
    // the list is shown.
    when {
      viewState.isLoading -> {
        binding.searchingLayout.visibility = View.VISIBLE
        folderSearchingImage.start()
      }
      viewState.entries.isEmpty() && viewState.searchQuery.isBlank() -> {
        binding.emptySearchQuery.visibility = View.VISIBLE
      }
      viewState.entries.isEmpty() && viewState.searchQuery.isNotBlank() -> {
        binding.emptySearchView.root.visibility = View.VISIBLE
      }
      else -> {
        bindRecyclerView(viewState.entries)
        binding.searchRecyclerView.visibility = View.VISIBLE
      }
    }
  }

  fun handleEvent(event: FoldersSearchViewModel.Effect) {
    // Error is the only effect handled; its message is shown as a localized toast.
    when (event) {
      is FoldersSearchViewModel.Effect.Error -> {
        ToastHelper.showLocalizedToast(event.message)
      }
    }
  }
}
