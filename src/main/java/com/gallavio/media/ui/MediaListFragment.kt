/*
 * Shows a list of items loaded by a store built from the ItemsLoaderInfo in the fragment
 * arguments. onCreateView reads the arguments and onViewCreated prepares the RecyclerView. onStart
 * wires the store: states and error effects are observed on the main thread, and a fresh
 * PublishSubject is bound as the intent stream together with a callback that emits GetItemsIntent
 * into it. Each state hides both views, then shows either the progress bar or the list. onStop
 * completes the subject, so onStart must build a new one each time.
 */
package com.gallavio.media.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.source.media.gallery.DividerItemDecoration
import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.media.ui.MediaListScreen.MediaListScreenOptions
import com.gallavio.zefiro.R
import io.reactivex.subjects.PublishSubject
import items.ItemsStore
import app.media.ItemsLoaderFactory
import app.mvi.ViewModelFactories
import schedulers.MainThreadScheduler
import app.screen.ScreenNavigator
import com.gallavio.folders.ui.FolderItemOpener
import views.ItemImageHelper
import views.ViewFinder
import app.wiring.AppFactory

class MediaListFragment : BaseFragment() {

    private lateinit var viewModel: ItemsStore

    /**
     * Stays null until a non-loading state arrives while a context is available. updateList
     * creates it then and reuses it afterwards.
     */
    private var adapter: MediaListAdapter? = null

    private lateinit var subject: PublishSubject<ItemsStore.Intent2>

    private lateinit var itemsLoaderInfo: ItemsLoaderInfo

    private lateinit var screenOptions: MediaListScreenOptions

    private val displayManager: ScreenNavigator by lazy { AppFactory.getUploadStatus() }

    private val itemImageHelper: ItemImageHelper by lazy {
        ItemImageHelper(requireContext())
    }

    private val itemPlayer: FolderItemOpener by lazy {
        AppFactory.getItemPlayer()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fra_media_list, container, false)

        // Loader info is required. A fragment created without it fails here, before onStart tries
        // to build the store from it.
        if (arguments == null || !requireArguments().containsKey("items_loader_extra")) {
            throw RuntimeException("ItemsLoaderInfo must be present in the Fragment arguments")
        } else {
            itemsLoaderInfo = requireArguments()["items_loader_extra"] as ItemsLoaderInfo
        }

        // Screen options are optional and fall back to the defaults. Their title is then set on
        // the hosting activity.
        screenOptions = if (arguments == null || !requireArguments().containsKey("screen_options_extra")) {
            MediaListScreenOptions.createDefault()
        } else {
            requireArguments()["screen_options_extra"] as MediaListScreenOptions
        }
        activity?.title = screenOptions.title
        return view
    }

    override fun onStart() {
        super.onStart()

        // Recreated on every start because onStop completes the previous subject, and a completed
        // subject ignores further onNext calls.
        subject = PublishSubject.create()

        // ViewModelProvider keeps one store per fragment across configuration changes, so this
        // factory runs only when no store exists yet.
        viewModel = ViewModelProvider(
            this,
                ViewModelFactories.create {
                    AppFactory.createPrefsStore(
                        ItemsLoaderFactory.createLoader(itemsLoaderInfo)
                    )
                }
        ).get(ItemsStore::class.java)

        // distinctUntilChanged drops a state equal to the previous one, so repeated identical
        // states cause no redraw. Both subscriptions are handed to lifecycleDisposable().
        lifecycleDisposable().add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(MainThreadScheduler.asScheduler())
                .subscribe { state -> renderState(state) }
        )
        lifecycleDisposable().add(
            viewModel.events
                .observeOn(MainThreadScheduler.asScheduler())
                .subscribe { effect -> handleEffect(effect) }
        )

        // The callback emits the first GetItemsIntent into the same subject the store is bound to.
        viewModel.bind(subject) { subject.onNext(ItemsStore.Intent2.GetItemsIntent) }
    }

    override fun onStop() {
        super.onStop()
        // Ends the intent stream for this start. The next onStart binds a new subject.
        subject.onComplete()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        ViewFinder.applyOn<RecyclerView>(view, R.id.media_list_recyclerview) {
            it.layoutManager = LinearLayoutManager(context)
            it.addItemDecoration(DividerItemDecoration(context))
        }
    }

    /**
     * Both views are hidden first, so every state starts from the same layout. A loading state
     * ends with only the progress bar visible, and any other state ends with only the list
     * visible.
     */
    private fun renderState(viewState: ItemsStore.ViewState) {
        renderDefaultState()

        ViewFinder.applyOn<ProgressBar>(view, R.id.media_list_progress) {
            it.visibility = when(viewState.isLoading) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }

        if (viewState.isLoading) {
            return
        }

        updateList(viewState)
    }

    private fun renderDefaultState() {
        ViewFinder.applyOn<RecyclerView>(view, R.id.media_list_recyclerview) {
            it.visibility = View.GONE
        }
        ViewFinder.applyOn<ProgressBar>(view, R.id.media_list_progress) {
            it.visibility = View.GONE
        }
    }

    private fun updateList(viewState: ItemsStore.ViewState) {
        ViewFinder.applyOn<RecyclerView>(view, R.id.media_list_recyclerview) {
            it.visibility = View.VISIBLE
        }
        // This uses List equality. A state with the same items skips notifyDataSetChanged. On the
        // first state the adapter is null, so null == list is false and creation goes ahead.
        if (adapter?.items == viewState.items) {
            return
        }
        // context is null once the fragment is detached, and then the adapter is neither created
        // nor updated.
        context?.run {
            when (adapter) {
                null -> {
                    // Created once. A tapped item is handed to itemPlayer together with this
                    // fragment.
                    adapter = MediaListAdapter(
                            this,
                            viewState.items,
                            { item -> itemPlayer.play(item, fragment = this@MediaListFragment) },
                            itemImageHelper
                    )

                    ViewFinder.applyOn<RecyclerView>(view, R.id.media_list_recyclerview) { it.adapter = this@MediaListFragment.adapter }
                }
                else -> {
                    adapter?.updateItems(viewState.items)
                }
            }
        }
    }

    private fun handleEffect(effect: ItemsStore.Effect) {
        when (effect) {
            is ItemsStore.Effect.Error -> showError(effect.error)
        }
    }

    private fun showError(error: Throwable) {
        // The Throwable is not shown. Every error posts the same string resource.
        displayManager.postToast(resources.getString(R.string.media_list_something_went_wrong_please_try_again))
    }

    companion object Factory {
        /**
         * Stores both values under the keys onCreateView reads back, so arguments built here pass
         * its checks.
         */
        fun newInstance(screenOptions: MediaListScreenOptions, itemsLoaderInfo: ItemsLoaderInfo): MediaListFragment {
            val fragment = MediaListFragment()

            val args = Bundle()
            args.putSerializable("items_loader_extra", itemsLoaderInfo)
            args.putSerializable("screen_options_extra", screenOptions)
            fragment.arguments = args
            return fragment
        }

    }
}
