/*
 * Hosts a screen that lists shared media links and drives it through a view model by sending
 * intents on a subject and rendering the states and events it returns. onStart creates the
 * subject, subscribes to states, events and network changes, then binds the view model, while
 * onStop completes the subject, so each start/stop cycle gets a fresh stream. Scrolling, resuming,
 * connectivity changes and the per-item delete/share menu are all turned into intents on that one
 * subject. Rendering resets every section to hidden and then shows one of no-connection, progress,
 * empty view or list.
 */
package com.gallavio.dorlevan.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.connectivity.NetworkStatusObserver
import app.mvi.ViewModelFactories
import app.screen.ScreenNavigator
import app.ui.recycler.EndlessScrollListener
import app.wiring.AppFactory
import com.gallavio.client.controller.Controller
import io.reactivex.android.schedulers.AndroidSchedulers
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.DividerItemDecoration
import com.gallavio.dorlevan.model.MediaSharedLink
import com.gallavio.zefiro.R
import io.reactivex.subjects.PublishSubject
import messages.MessageLookup
import dorlevan.viewmodel.DorleVanViewModel
import views.ItemImageHelper
import views.ViewFinder

class SharedLinksFragment : BaseFragment() {
    private val displayManager: ScreenNavigator by lazy { AppFactory.getUploadStatus() }

    private val localization: MessageLookup by lazy { Controller.getInstance().sourceManager }

    private val networkStatus: NetworkStatusObserver by lazy { NetworkStatusObserver.getInstance() }

    private lateinit var viewModel: DorleVanViewModel

    /**
     * Replaced in every onStart and completed in onStop, so anything that emits to it (onResume,
     * the scroll listener, the menu callback) must run while the fragment is started.
     */
    lateinit var subject: PublishSubject<DorleVanViewModel.Intent>

    private var adapter: DorleVanAdapter? = null

    /**
     * Delete and share do not act directly; they only emit intents, so the view model decides the
     * outcome. The activity is passed as a lambda so requireActivity is evaluated when needed, not
     * when this field is built.
     */
    private val mediaSharedLinkEntryBaseMenuCallback = object : MediaSharedLinkActionHandler(
        displayManager,
        AppFactory.getDialogManager(),
        localization,
        { requireActivity() }
    ) {
        override fun performDelete(mediaSharedLinkToDelete: MediaSharedLink) {
            subject.onNext(DorleVanViewModel.Intent.DeleteLink(mediaSharedLinkToDelete))
        }

        override fun performShare(mediaSharedLinkToShare: MediaSharedLink) {
            subject.onNext(DorleVanViewModel.Intent.ShareLink(mediaSharedLinkToShare))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fra_shared_links, container, false)
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onStart, so the subject created there is already initialized here.
        subject.onNext(DorleVanViewModel.Intent.Refresh)
    }

    override fun onStart() {
        super.onStart()

        subject = PublishSubject.create()

        val factory = ViewModelFactories.create {
            AppFactory.createWallpaperService(requireContext())
        }
        viewModel = ViewModelProvider(this, factory).get(DorleVanViewModel::class.java)

        lifecycleDisposable().add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { render(it) }
        )

        lifecycleDisposable().add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleErrorEvent(it) }
        )

        lifecycleDisposable().add(
            networkStatus.statusStream
                .map {
                    DorleVanViewModel.Intent.NetworkStatusChanged(
                        isConnected = it.isConnected()
                    )
                }
                .subscribe(
                    { subject.onNext(it) },
                    { subject.onError(it) },
                    { subject.onComplete() }
                )
        )

        viewModel.bind(
            subject
        ) { subject.onNext(DorleVanViewModel.Intent.Initialize(isNetworkConnected)) }
    }

    override fun onStop() {
        super.onStop()
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewFinder.applyOn<RecyclerView>(view, R.id.shared_links_recyclerview) {
            val layoutManager = LinearLayoutManager(context)

            it.layoutManager = layoutManager
            it.addItemDecoration(
                DividerItemDecoration(
                    context
                )
            )

            // Asks for the next page through a LoadMore intent; 20 is handed to the listener along
            // with the layout manager.
            it.addOnScrollListener(object : EndlessScrollListener(layoutManager, 20) {
                override fun onLoadMore() {
                    subject.onNext(DorleVanViewModel.Intent.LoadMore)
                }
            })
        }

        initializeEmptyView()
    }

    private fun showErrorMessage(errorCode: String) {
        // Only the delete error code gets its own text; any other code, including unknown ones,
        // falls back to the generic message.
        val errorText = when (errorCode) {
            "shared_link_delete_view_error_code" ->
                resources.getString(R.string.shared_links_delete_error_please_try_again)

            else ->
                resources.getString(R.string.shared_links_something_went_wrong_please_try_again)
        }

        displayManager.postToast(errorText)
    }

    private fun handleRecyclerView(viewState: DorleVanViewModel.ViewState) {
        ViewFinder.applyOn<RecyclerView>(view, R.id.shared_links_recyclerview) {
            // Made visible here because renderDefaultState hid it at the start of this render.
            it.visibility = View.VISIBLE
        }

        // Returns early when the adapter already holds an equal list, so a repeated state neither
        // redraws nor repeats the delete toast.
        if (adapter?.items == viewState.dorleVan) {
            return
        }

        // Returns quietly when the fragment has no context.
        val context = this.context ?: return

        // The adapter is created once, with the first non-empty list, and later states update it
        // in place.
        if (adapter == null) {
            adapter = createAdapter(context, viewState.dorleVan)

            ViewFinder.applyOn<RecyclerView>(view, R.id.shared_links_recyclerview) {
                it.adapter = adapter
            }
        } else {
            // A state that carries a deletion position animates a single removal and confirms it
            // with a toast; any other change replaces the whole list.
            if (viewState.positionOfJustDeletedLink != null) {
                adapter?.replaceItemsAndNotifyRemoved(
                    viewState.dorleVan,
                    viewState.positionOfJustDeletedLink!!
                )
                displayManager.postToast(resources.getString(R.string.shared_links_delete_link_success_message))
            } else {
                adapter?.setItems(viewState.dorleVan)
            }
        }
    }

    private fun createAdapter(
        context: Context,
        links: List<MediaSharedLink>
    ): DorleVanAdapter {
        // Collects the collaborators the adapter needs; clicks open links through the click
        // callback, and the item menu reuses the fragment's shared delete/share callback.
        val brand = AppFactory.getCustomization()
        val imageLoader = AppFactory.createImageLoader(context.applicationContext)
        val thumbnailUrlSource = AppFactory.createImageUrlProvider()
        val linkOpener =
            MediaSharedLinkClickCallback(context, AppFactory.createNavigationService())
        val itemImageHelper = ItemImageHelper(context)
        return DorleVanAdapter(
            dorleVan = links,
            context = context,
            imageLoader = imageLoader,
            imageUrlProvider = thumbnailUrlSource,
            customization = brand,
            localization = localization,
            sharedMediaLinkMenuCallback = mediaSharedLinkEntryBaseMenuCallback,
            clickLinkCallback = linkOpener,
            itemImageHelper = itemImageHelper,
        )
    }

    /**
     * Fills the shared placeholder layout with this screen's image, title and description; it runs
     * in onViewCreated, so the texts are set before any state arrives.
     */
    private fun initializeEmptyView() {
        ViewFinder.applyOn<ImageView>(
            view, R.id.sourceviewplaceholder_imgPlaceholder
        ) {
            it.setImageResource(2131232506)
        }

        ViewFinder.applyOn<TextView>(
            view, R.id.sourceviewplaceholder_lblTitle
        ) {
            it.text = resources.getString(R.string.shared_links_empty_view_title)
        }

        ViewFinder.applyOn<TextView>(
            view, R.id.sourceviewplaceholder_lblPlaceholder
        ) {
            it.text = resources.getString(R.string.shared_links_empty_view_description)
        }
    }

    /**
     * Read when called, not cached, so Initialize gets the connectivity at bind time.
     */
    private val isNetworkConnected: Boolean
        private get() {
            return networkStatus.status.isConnected()
        }

    /**
     * Sections are hidden first, so each render shows at most one of them: no connection stops
     * everything else; while loading, only the progress bar can appear, and only if the list is
     * empty. Example: connected, loading, empty list shows the progress bar and returns, while
     * connected, not loading, empty list shows the empty view.
     */
    private fun render(viewState: DorleVanViewModel.ViewState) {
        renderDefaultState()

        if (!viewState.isConnected) {
            ViewFinder.applyOn<View>(view, R.id.shared_links_no_connection) {
                it.visibility = View.VISIBLE
            }

            return
        }

        ViewFinder.applyOn<ProgressBar>(view, R.id.shared_links_progress) {
            it.visibility = if (viewState.isLoading && viewState.dorleVan.isEmpty())
                View.VISIBLE
            else
                View.GONE
        }

        if (viewState.isLoading) {
            return
        }

        if (viewState.dorleVan.isEmpty()) {
            ViewFinder.applyOn<View>(view, R.id.shared_links_empty_view) {
                it.visibility = View.VISIBLE
            }
        } else {
            handleRecyclerView(viewState)
        }
    }

    private fun renderDefaultState() {
        ViewFinder.applyOn<View>(view, R.id.shared_links_no_connection) {
            it.visibility = View.GONE
        }

        ViewFinder.applyOn<View>(view, R.id.shared_links_empty_view) {
            it.visibility = View.GONE
        }

        ViewFinder.applyOn<RecyclerView>(view, R.id.shared_links_recyclerview) {
            it.visibility = View.GONE
        }

        ViewFinder.applyOn<ProgressBar>(view, R.id.shared_links_progress) {
            it.visibility = View.GONE
        }
    }

    /**
     * Only Error events are acted on; any other event type passes without effect.
     */
    private fun handleErrorEvent(event: DorleVanViewModel.Event) {
        when (event) {
            is DorleVanViewModel.Event.Error -> {
                showErrorMessage(event.errorCode)
            }
        }
    }

    companion object
}
