/*
 * Shows the current user's shared folder links as a list, driven by a view model that takes user
 * actions as a stream of intents and emits states and one-off events back. Each onStart builds a
 * fresh intent subject, obtains the view model, subscribes to its states and events on the main
 * thread, forwards network changes, and binds the subject. onStop completes that subject, so
 * onStart must run before anything else sends intents. Rendering always hides every view first and
 * then shows exactly one of: no connection, progress, empty placeholder or list.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.gallavio.zefiro.R
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.folders.DefaultFileDeleter
import com.gallavio.folders.DefaultFileDownloader
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import app.connectivity.NetworkStatusObserver
import app.ui.binding.FragFolderLinksBinding
import app.wiring.AppFactory
import views.ItemImageHelper
import folderlinks.FolderLinksViewModel
import folderlinks.FolderLinksViewModel.Event
import folderlinks.FolderLinksViewModel.Intent
import folderlinks.FolderLinksViewModel.State
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import app.mvi.ViewModelFactories
import app.ui.recycler.EndlessScrollListener
import sharing.LinkSharer

class FolderLinksFragment : BaseFragment() {
    private var _binding: FragFolderLinksBinding? = null

    // Intents sent by the user to the view model
    lateinit var subject: PublishSubject<Intent>

    /**
     * Null until the view model has produced a state.
     */
    private val viewState: State?
        get() = viewModel.getState()

    lateinit var viewModel: FolderLinksViewModel

    // UI elements
    private var adapter: FolderListAdapter? = null

    private fun createViewModel(): FolderLinksViewModel {
        return FolderLinksViewModel(
            FoldersViewRepository(
                FolderSearch.EmptyFolderSearch,
                DefaultFileDeleter(),
                DefaultFileDownloader(),
                AppFactory.createMediaSapi(),
                AppFactory.getFolderClient(),
                ServerCaps.fromController(Controller.getInstance())
            )
        )
    }

    /**
     * Opens the folder screen through the sync manager, passing the folder id under the bundle key
     * the folder screen reads.
     */
    private fun navigateToFolder(folder: FoldersViewRepository.FolderEntry) {
        val intent = Bundle()
        intent.putString("EXTRA_FOLDER_ID", folder.folderId)
        val controller = Controller.getInstance()
        controller.syncManager.showScreenBundle(Controller.ScreenID.FOLDER_SCREEN_ID, intent)
    }

    private val binding: FragFolderLinksBinding
        get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragFolderLinksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // tell the view model that the screen is resumed
        this.subject.onNext(Intent.Resume)
    }

    override fun onStart() {
        super.onStart()
        // PublishSubject that forwards the user interactions, called intents, to the view model
        val subject = PublishSubject.create<Intent>()
        this.subject = subject

        // The provider returns the existing view model for this fragment if one survives, so the
        // factory runs only when none exists yet.
        viewModel = ViewModelProvider(this, ViewModelFactories.create {
            createViewModel()
        }).get(FolderLinksViewModel::class.java)

        lifecycleDisposable().add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<State> { viewState: State -> renderState(viewState) })
        )
        lifecycleDisposable().add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Event> { viewEvent: Event -> handleEvent(viewEvent) }))
        )
        lifecycleDisposable().add(
            networkStatus.statusStream
                .map { Intent.NetworkChanged(it.isConnected()) }.subscribe { subject.onNext(it) }
        )

        // The lambda re-requests loading with the connection status read at the moment it is
        // invoked.
        viewModel.bind(subject) {
            this.subject.onNext(Intent.RetryLoad(hasNetworkConnection()))
        }
    }

    override fun onStop() {
        super.onStop()
        // Completing ends this subject's stream; the next onStart creates a new one rather than
        // reusing it.
        this.subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragFolderLinksBinding.bind(view)

        val recycler = binding.folderLinksRecyclerview
        val layoutManager = LinearLayoutManager(context)
        binding.folderLinksRecyclerview.layoutManager = layoutManager

        recycler.addOnScrollListener(
            object : EndlessScrollListener(layoutManager, 20) {
                override fun onLoadMore() {
                    subject.onNext(Intent.LoadMore)
                }
            }
        )
        // Fills the placeholder's image and localized texts once; renderState only toggles its
        // visibility.
        showEmptyView()
    }

    private fun updateFolders(entries: List<FoldersViewRepository.SortableEntry>) {
        // nothing to do when the adapter already holds an equal list
        if (adapter?.entries == entries) {
            return
        }
        // The adapter is created lazily on the first non-empty list and attached to the recycler
        // once; later lists go through updateEntries.
        if (adapter == null) {
            adapter = FolderListAdapter(
                entries,
                requireContext(),
                { },
                { navigateToFolder(it) },
                menuCallback,
                null,
                AppFactory.createImageLoader(requireContext()),
                AppFactory.createImageUrlProvider(),
                AppFactory.getCustomization(),
                ItemImageHelper(requireContext()),
                AppFactory.getSecureShareFolderFeatureCompat()
            )
            val recycler = binding.folderLinksRecyclerview
            recycler.adapter = adapter
        } else {
            adapter?.updateEntries(entries)
        }
    }

    private fun showError(message: String) {
        val viewState = viewState
        // A toast is posted only after the view model has emitted a state, and its text is the
        // localized generic retry message.
        if (viewState != null) {
            viewState.isConnected.let {
                displayManager.postToast(localization.getMessage("folder_something_went_wrong_please_try_again"))
            }
        }
    }

    private fun showEmptyView() {
        val controller = Controller.getInstance()
        val sourceManager = controller.sourceManager

        binding.folderLinksEmpty.placeholderImage.setImageResource(R.drawable.ic_flm_mp_folder_shared)
        binding.folderLinksEmpty.placeholderExtraLabel.text =
            sourceManager.getMessage("shared_folders_empty_view_title")
        binding.folderLinksEmpty.placeholderLabel.text =
            sourceManager.getMessage("shared_folders_empty_view_description")
    }

    private val networkStatus by lazy { NetworkStatusObserver.getInstance() }

    private fun hasNetworkConnection(): Boolean {
        return networkStatus.status.isConnected()
    }

    private val displayManager by lazy {
        AppFactory.getUploadStatus()
    }

    private val localization by lazy {
        Controller.getInstance().sourceManager
    }

    private val navigationManager by lazy {
        AppFactory.createNavigationService()
    }

    /**
     * Declared after the lazy delegates it passes in, so those delegates exist when this
     * initializer runs at construction; each menu action becomes the matching intent.
     */
    private val menuCallback =
        object : FolderEntryBaseMenuCallback(
            { requireActivity() }, displayManager, localization, navigationManager
        ) {
            override fun moveToTrash(folderId: String) {
                subject.onNext(Intent.MoveToTrash(folderId))
            }

            override fun deleteFolderLink(folderId: String) {
                subject.onNext(Intent.DeleteFolderLink(folderId))
            }

            override fun renameFolder(folderId: String, name: String) {
                subject.onNext(Intent.RenameFolder(folderId, name))
            }

            override fun deleteFolder(folderId: String) {
                subject.onNext(Intent.DeleteFolder(folderId))
            }
        }

    /**
     * Priority is fixed: no connection beats loading, loading beats content. For example,
     * connected, not loading and an empty folder list shows only the empty placeholder.
     */
    fun renderState(viewState: State) {
        hideAllViews()

        if (!viewState.isConnected) {
            this.binding.folderLinksNoConnection.root.visibility = View.VISIBLE
            return
        }
        // Progress is shown here only while loading, then the method returns without touching the
        // list.
        this.binding.folderLinksProgress.visibility = if (viewState.isLoading) View.VISIBLE else View.GONE
        if (viewState.isLoading) {
            return
        }
        if (viewState.folders.isEmpty()) {
            this.binding.folderLinksEmpty.root.visibility = View.VISIBLE
        } else {
            updateFolders(viewState.folders)
            this.binding.folderLinksRecyclerview.visibility = View.VISIBLE
        }
    }

    /**
     * Resets all four areas so the branches in renderState only need to make one visible.
     */
    private fun hideAllViews() {
        this.binding.folderLinksEmpty.root.visibility = View.GONE
        this.binding.folderLinksRecyclerview.visibility = View.GONE
        this.binding.folderLinksProgress.visibility = View.GONE
        this.binding.folderLinksNoConnection.root.visibility = View.GONE
    }

    /**
     * ShowError posts a toast and ShareLink hands the link to the sharer with this fragment's
     * activity; other events are ignored.
     */
    fun handleEvent(viewEvent: Event) {
        if (viewEvent is Event.ShowError) {
            showError(viewEvent.message)
        } else if (viewEvent is Event.ShareLink) {
            val shareController = LinkSharer()
            shareController.shareLink(this.activity, viewEvent.link)
        }
    }

    companion object
}
