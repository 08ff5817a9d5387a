package com.gallavio.folders.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.ToastHelper
import com.gallavio.folders.DefaultFileDeleter
import com.gallavio.folders.DefaultFileDownloader
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.zefiro.R
import app.ui.binding.FragFoldersPickerBinding
import app.wiring.AppFactory
import views.ItemImageHelper
import app.folders.CreateFolderDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function as RxFunction
import io.reactivex.subjects.PublishSubject
import messages.MessageLookup
import app.mvi.ViewModelFactories
import app.folders.viewmodel.FoldersViewModel

/**
 * The implementation of the folder picker.
 *
 *  This view is composed of a breadcrumbs view (see [BreadcrumbsController]), a recycler view
 *  listing the entries of the current folder, an empty view and a progress spinner
 *  shown while reloading.
 *
 *  This screen view is controlled exclusively through a [FoldersViewModel] instance.
 */
class FoldersPickerFragment : BaseFragment() {

    /**
     * Holds the view binding only while the view exists; cleared in onDestroyView so the fragment
     * does not keep the destroyed view tree alive.
     */
    private var binding: FragFoldersPickerBinding? = null
    private val localization: MessageLookup = Controller.getInstance().sourceManager

    /**
     * Accessor to the currently allocated fragment view.
     * Make sure this is called between [onCreateView] and [onDestroyView].
     */
    private fun currentBinding() : FragFoldersPickerBinding {
        // Throws NullPointerException when called before onCreateView or after onDestroyView, for
        // example from a stream emission that arrives late.
        return binding!!
    }

    /**
     * Main view model and entrypoint for processing the view related to the current [FoldersPickerScreen].
     */
    lateinit var viewModel: FoldersViewModel
    /**
     * Processor for the hierarchical breadcrumbs component at the top of this widget.
     */
    private var breadcrumbsPresenter: BreadcrumbsController? = null
    /**
     * Processor for intents coming this custom screen and the [BreadcrumbsController].
     */
    lateinit var subject: PublishSubject<FoldersViewModel.ViewIntent>

    /**
     * Helper method for recycler view initialization.
     */
    private fun bindRecyclerView(entries: List<FoldersViewRepository.SortableEntry>) {
        // A new adapter is built on every non-empty render, so the list always reflects the latest
        // entries. Only folder clicks produce an intent, which opens that folder as a subfolder.
        val currentAdapter = FolderListAdapter(
            entries,
            requireContext(),
            { item -> }, // File clicks are ignored in the picker.
            { folder -> subject.onNext(FoldersViewModel.ViewIntent.OpenSubfolder(FolderPathEntry(folder.name, folder.folderId, folder.isShared))) },
            null,
            null,
            AppFactory.createImageLoader(requireContext().applicationContext),
            AppFactory.createImageUrlProvider(),
            AppFactory.getCustomization(),
            ItemImageHelper(requireContext()),
            AppFactory.getSecureShareFolderFeatureCompat()
        )
        currentBinding().recyclerView.adapter = currentAdapter
    }

    /**
     * Creates an view model by initializing the list of required components.
     */
    private fun createViewModel(): FoldersViewModel {
        return FoldersViewModel(
            FoldersViewRepository(
                FolderSearch.EmptyFolderSearch,
                DefaultFileDeleter(), DefaultFileDownloader(),
                AppFactory.createMediaSapi(),
                AppFactory.getFolderClient(),
                ServerCaps.fromController(Controller.getInstance())
            )
        )
    }

    /**
     * Helper method for hiding any potentially visible UI element.
     * Normally invoked before rendering a new view model state.
     */
    private fun hideContent() {
        currentBinding().run {
            // The spinner, list and breadcrumbs become INVISIBLE and keep their layout space,
            // while the empty view is GONE and takes none.
            progress.visibility = View.INVISIBLE
            recyclerView.visibility = View.INVISIBLE
            emptyView.visibility = View.GONE
            breadcrumbs.visibility = View.INVISIBLE
        }
    }

    /**
     * Processes a one-off event received from the active view model instance.
     */
    private fun handleViewEffect(effect: FoldersViewModel.ViewEffect) = when(effect) {
        is FoldersViewModel.ViewEffect.Error -> {
            // Error effects are surfaced as a toast; every other effect is ignored by the picker.
            ToastHelper.showLocalizedToast(effect.message)
        }
        else -> Unit
    }

    /**
     * Translates the provided key to the currently active language, as defined
     * by the [MessageLookup.getLanguage] method.
     */
    fun localizedString(key: String) : String {
        // Replaces the literal "${APP_NAME}" placeholder with the localized "app_name" text, so
        // "Welcome to ${APP_NAME}" shows the application name.
        return localization.getMessage(key).replace("\${APP_NAME}",
            localization.getMessage("app_name"))
    }

    /**
     * Returns the folder path of the current view state, if any.
     */
    fun currentPath(): FolderPath? {
        // Null until the view model has produced its first state.
        return viewModel.getState().currentPath
    }

    /**
     * Method which renders the provided view state into the current visible UI elements.
     *
     * Each view is initially hidden and explicitly shown only when one of the states
     * described below becomes active.
     *
     * Loading state:
     * If the [FoldersViewModel.ViewState.isLoading] flag is true, only the progress spinner is shown.
     *
     * Empty view state:
     * The current folder has no entries; the message depends on whether it is the root folder.
     *
     * Otherwise the entries of the current folder are listed in the recycler view.
     * The breadcrumbs are always updated to the current path.
     */
    fun render(viewState: FoldersViewModel.ViewState) {
        hideContent()

        // Branch order matters: loading is checked first, so an empty entry list during loading
        // shows the spinner rather than the empty message.
        when {
            viewState.isLoading -> {
                currentBinding().progress.visibility = View.VISIBLE
            }
            viewState.entries.isEmpty() && viewState.currentPath.isRootFolder() -> {
                currentBinding().emptyView.run {
                    visibility = View.VISIBLE
                    text = localizedString("folder_picker_empty_root")
                }
            }
            viewState.entries.isEmpty() && !viewState.currentPath.isRootFolder() -> {
                currentBinding().emptyView.run {
                    visibility = View.VISIBLE
                    text = localizedString("folder_picker_empty_view")
                }
            }
            else -> {
                // If any content entries are still available - we can show the standard recycler view.
                bindRecyclerView(viewState.entries)
                currentBinding().recyclerView.visibility = View.VISIBLE
            }
        }

        // Runs after every branch, so the breadcrumbs follow the path even while loading or empty.
        breadcrumbsPresenter?.update(viewState.currentPath, false)
    }

    /**
     * Custom back press handler which navigates to the parent folder, if there is one.
     * Returns true if the back press was consumed.
     */
    fun onBackPressed() : Boolean {
        // With no state yet, or at the root, the press is not consumed and the host activity
        // handles it.
        if (viewModel.getState().currentPath?.hasParent() == true) {
            subject.onNext(FoldersViewModel.ViewIntent.NavigateUp)
            return true
        }
        return false
    }

    /**
     * Inflates the options menu of this fragment.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_folder_picker_fragment, menu);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        binding = FragFoldersPickerBinding.inflate(inflater, container, false)
        return currentBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references; currentBinding fails from here until a new view is
        // created.
        binding = null
    }

    /**
     * Invoked when an options menu item has been clicked.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menuid_create_folder -> {
                handleCreateFolder()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh subject is needed on every start because onStop completes the previous one, and
        // a completed subject emits nothing more.
        subject = PublishSubject.create()

        // Breadcrumb folder clicks are mapped to OpenPath intents and fed into the same intent
        // subject as the list clicks.
        breadcrumbsPresenter = BreadcrumbsController(currentBinding().breadcrumbs, false).also {
            it.intentStream().ofType(BreadcrumbsController.BreadcrumbIntent.FolderClickIntent::class.java)
                ?.map(BreadcrumbClickMapper)
                ?.subscribe(subject)
        }

        val factory = ViewModelFactories.create { createViewModel() }

        // The provider keeps one view model per fragment across configuration changes; the factory
        // runs only when none exists yet.
        viewModel = ViewModelProvider(this, factory).get(FoldersViewModel::class.java)

        // Equal consecutive states are skipped to avoid redundant re-renders. Rendering happens on
        // the main thread because it touches views.
        lifecycleDisposable().add(viewModel.states
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                render(it)
            })

        // Effects are not deduplicated, so each one is handled once as it arrives.
        lifecycleDisposable().add(viewModel.events
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { effect ->
                handleViewEffect(effect)
            })

        // Both streams are subscribed before binding. The callback requests the root folder
        // through the same subject.
        viewModel.bind(subject) {
            subject.onNext(FoldersViewModel.ViewIntent.OpenRootFolder)
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends the intent stream for this start/stop cycle.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragFoldersPickerBinding.bind(view)

        currentBinding().run {
            // The list needs a layout manager before render attaches an adapter, or nothing is
            // displayed.
            recyclerView.layoutManager = LinearLayoutManager(context)
        }
    }

    private fun handleCreateFolder() {
        // Does nothing when the fragment is not attached to an activity.
        activity?.also {
            val dialog = CreateFolderDialog()
            dialog.showCreateFolderDialog(it) {
                // The name entered in the dialog becomes a CreateFolder intent.
                subject.onNext(FoldersViewModel.ViewIntent.CreateFolder(it))
            }
        }
    }

    /**
     * Translates breadcrumb intents to the corresponding [FoldersViewModel] intent.
     */
    private object BreadcrumbClickMapper: RxFunction<BreadcrumbsController.BreadcrumbIntent.FolderClickIntent,
            FoldersViewModel.ViewIntent.OpenPath> {
        override fun apply(t: BreadcrumbsController.BreadcrumbIntent.FolderClickIntent)
                : FoldersViewModel.ViewIntent.OpenPath {
            return FoldersViewModel.ViewIntent.OpenPath(t.folderPath)
        }
    }
}
