package com.gallavio.folders.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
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
import interpolation.EasingInterpolator
import io.reactivex.subjects.PublishSubject
import app.mvi.ViewModelFactories
import schedulers.MainThreadScheduler
import app.wiring.AppFactory
import java.util.concurrent.TimeUnit

/**
 * Searches inside the folder given by EXTRA_FOLDER_ID and shows one of four states: searching, no
 * query, no results, or the result list.
 */
class FoldersSearchFragment : BaseFragment() {
  companion object {
    const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
  }

  lateinit var viewModel: FoldersSearchViewModel
  lateinit var subject: PublishSubject<FoldersSearchViewModel.ViewIntent>
  lateinit var folderSearchingImage: ObjectAnimator

  private var _binding: FoldersSearchBinding? = null
  /**
   * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
   */
  private val binding get() = _binding!!

  private fun setupToolbar() {
    appCompatActivity?.run {
      setSupportActionBar(binding.searchToolbar)
      supportActionBar?.x(true)
    }
  }

  private fun bindRecyclerView(entries: List<FoldersViewRepository.SortableEntry>) {
    val adapter =
        FolderListAdapter(
            entries = entries,
            context = requireContext(),
            onItemClick = ::openItem,
            onFolderClick = {},
            disableItemMenu = null,
            previousFragment = null,
            loader = AppFactory.createImageLoader(requireContext().applicationContext),
            urlProvider = AppFactory.createImageUrlProvider(),
            customization = AppFactory.getCustomization(),
            itemIconHelper = AppFactory.getItemImageHelper(requireContext()),
            premiumStatusSource = AppFactory.getSecureShareFolderFeatureCompat(),
        )
    binding.foldersSearchRecyclerview.adapter = adapter
  }

  private fun createViewModel(): FoldersSearchViewModel =
      FoldersSearchViewModel(
          FoldersViewRepository(
              repository = FolderSearchRepositoryImpl(),
              fileDeleter = DefaultFileDeleter(),
              fileDownloader = DefaultFileDownloader(),
              mediaApiClient = AppFactory.createMediaSapi(),
              folderApiClient = AppFactory.getFolderClient(),
              serverCaps = ServerCaps.from(Controller.getInstance()),
          ))

  private fun openItem(itemEntry: FoldersViewRepository.ItemEntry) {
    AppFactory.getItemOpener()
        .open(itemEntry.guid, itemEntry.mediaType, PreviewerOption(), this)
    AnalyticsHolder.getInstance().trackEvent(Event.FOLDERS_ITEM_OPEN)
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
    _binding = null
  }

  override fun onStart() {
    super.onStart()
    // A new subject is needed on each start because onStop completes the previous one, and a
    // completed subject emits nothing more.
    subject = PublishSubject.create()

    viewModel =
        ViewModelProviders.of(this, ViewModelFactories.create { createViewModel() })
            .get(FoldersSearchViewModel::class.java)
    disposables.b(
        viewModel
            .stateStream()
            .distinctUntilChanged()
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe(::render))
    disposables.b(
        viewModel
            .eventStream()
            .observeOn(MainThreadScheduler.mainThread())
            .subscribe(::handleEvent))

    // The folder id argument is required; a missing value throws here.
    viewModel.bind(subject) {
      subject.onNext(
          FoldersSearchViewModel.ViewIntent.InitializeIntent(
              requireArguments().getString(EXTRA_FOLDER_ID)!!))
    }

    // Search as the user types
    binding.searchView.requestFocus()
    val searchQueryIntents =
        TextViewObservables.textChanges(binding.searchView)
            .skipInitialValue()
            .map { it.toString() }
            .filter { it.isEmpty() || it.length > 2 }
            .map { FoldersSearchViewModel.ViewIntent.SearchQueryIntent(it) }
            .debounce(1, TimeUnit.SECONDS)
    searchQueryIntents.subscribe(subject)
  }

  override fun onStop() {
    super.onStop()
    subject.onComplete()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    _binding = FoldersSearchBinding.bind(view)
    this.binding.foldersSearchRecyclerview.layoutManager = LinearLayoutManager(context)
    setupToolbar()
    setupSearchingAnimation(view)
  }

  private fun setupSearchingAnimation(view: View) {
    folderSearchingImage =
        ObjectAnimator.ofPropertyValuesHolder(
            view.findViewById<View>(R.id.folders_searching_image),
            PropertyValuesHolder.ofFloat("scaleX", 1.5f),
            PropertyValuesHolder.ofFloat("scaleY", 1.5f))
    // Pulses the image between normal size and 1.5x, 1000 ms each way, until paused.
    folderSearchingImage.apply {
      duration = 1000
      interpolator = EasingInterpolator()
      repeatCount = ObjectAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
    }
  }

  private fun hideAllViews() {
    binding.foldersSearching.visibility = View.GONE
    folderSearchingImage.pause()
    binding.foldersSearchRecyclerview.visibility = View.GONE
    binding.foldersEmptySearchView.root.visibility = View.GONE
    binding.foldersEmptySearchQuery.visibility = View.GONE
  }

  fun render(viewState: FoldersSearchViewModel.ViewState) {
    // Everything is hidden first so only the branch below decides what is visible, and the pulse
    // stops unless the state is loading.
    hideAllViews()
    when {
      viewState.isLoading -> {
        binding.foldersSearching.visibility = View.VISIBLE
        folderSearchingImage.start()
      }
      // A blank query with no entries shows the prompt; a non-blank query with no entries shows
      // the no-results view.
      viewState.entries.isEmpty() && viewState.searchQuery.isBlank() -> {
        binding.foldersEmptySearchQuery.visibility = View.VISIBLE
      }
      viewState.entries.isEmpty() && viewState.searchQuery.isNotBlank() -> {
        binding.foldersEmptySearchView.root.visibility = View.VISIBLE
      }
      else -> {
        // A new adapter is built for every list state.
        bindRecyclerView(viewState.entries)
        binding.foldersSearchRecyclerview.visibility = View.VISIBLE
      }
    }
  }

  fun handleEvent(event: FoldersSearchViewModel.Effect) {
    when (event) {
      is FoldersSearchViewModel.Effect.ErrorEffect -> {
        ToastHelper.showLocalizedToast(event.message)
      }
    }
  }
}
