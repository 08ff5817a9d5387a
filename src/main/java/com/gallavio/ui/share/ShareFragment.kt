/*
 * Builds the Share screen as a list of cards for family, blog, shared labels, shared folders and
 * shared item links, and refreshes which of them show. Server feature flags decide which cards
 * exist when the list is built in onViewCreated and again in onRefresh. Each card carries an
 * isVisible lambda that reads stored state when it is called rather than when the card is built.
 * onResume starts three async checks: blog, linked folders and shared links. Their results go into
 * BlogAvailabilityRepository or the Controller notifier, and the adapter is then notified so the
 * list is redrawn with the new values.
 */
package com.gallavio.ui.share

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.blog.BlogManager
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.activities.SharedLabelScreen
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FamilyHelper
import com.gallavio.client.controller.FeatureEnabledChecker
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.source.CollaborativeLabelsManager
import com.gallavio.client.storage.RecordCursor
import com.gallavio.dal.BlogAvailabilityRepository
import com.gallavio.folders.DefaultFileDeleter
import com.gallavio.folders.DefaultFileDownloader
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.ui.FolderLinksScreen
import com.gallavio.dorlevan.ui.DorleVanScreen
import com.gallavio.ui.blog.listpost.MainBlogActivity
import com.gallavio.ui.family.FamilyActivity
import com.gallavio.util.LogUtils
import com.gallavio.zefiro.R
import app.wiring.AppFactory
import app.ui.binding.ShareBinding
import functional.Supplier
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import app.ui.ActivityLauncher
import app.sharedlinks.MediaSharedLinkRepository

/**
 * Share section showing family, blog, shared labels, shared folders and
 * shared item link entries.
 */
class ShareFragment : BaseFragment() {
    /**
     * Non-null only from view creation until onDestroyView clears it, so the fragment does not
     * hold on to a destroyed view hierarchy.
     */
    private var binding: ShareBinding? = null

    /**
     * The service objects are created lazily from AppFactory on first use, which is in onResume or
     * while the cards are being built.
     */
    private val navigationManager: ActivityLauncher by lazy {
        AppFactory.createNavigationService()
    }

    private val featuresHelper: FeatureEnabledChecker by lazy {
        AppFactory.createServerCapabilities()
    }

    private val blogDomain: BlogManager by lazy {
        AppFactory.createBlogSapiSource()
    }

    private val sharedLinksRepository: MediaSharedLinkRepository by lazy {
        AppFactory.createAlveLinPreferences()
    }

    /**
     * Throws NullPointerException if called before onCreateView or after onDestroyView, because
     * binding is null then.
     */
    private fun getBinding(): ShareBinding = binding!!

    /**
     * Returns either one card or an empty list, depending on the BLOGPOST feature. Whether the
     * card exists is fixed when the list is built and changes only when onRefresh rebuilds it.
     */
    private fun buildBlogCards(): List<ShareEntry> {
        if (featuresHelper.checkFeature(ServerCaps.Feature.BLOGPOST)) {
            return listOf(buildBlogShareCard())
        } else return emptyList()
    }

    /**
     * Visibility reads the flag that updateBlogAvailability stores after the onResume check
     * succeeds.
     */
    private fun buildBlogShareCard() = ShareEntry(
        iconResId = R.drawable.ic_share_section_blog,
        title = resources.getString(R.string.share_entry_blog_title),
        subtitle = resources.getString(R.string.share_entry_blog_subtitle),
        actionLabel = resources.getString(R.string.share_entry_start_action),
        onClick = {
            navigationManager.startActivity(
                context,
                MainBlogActivity.createIntent(context),
            )
        },
        isVisible = { BlogAvailabilityRepository.getInstance().isBlogExists() },
    )

    /**
     * Shown only while FamilyHelper reports a family. The click handler passes the fragment's
     * context as it is, without a null check.
     */
    private fun buildFamilyShareCard() = ShareEntry(
        iconResId = R.drawable.ic_share_section_family,
        title = resources.getString(R.string.share_entry_family_title),
        subtitle = resources.getString(R.string.share_entry_family_subtitle),
        actionLabel = resources.getString(R.string.share_entry_start_action),
        onClick = {
            navigationManager.startActivity(
                context,
                FamilyActivity.createIntent(context),
            )
        },
        isVisible = { FamilyHelper.getInstance().hasFamily() },
    )

    /**
     * Every time visibility is evaluated, this card opens a fresh cursor on the label table
     * ordered by name.
     */
    private fun buildSharedLabelsCard(): ShareEntry {
        return ShareEntry(
            iconResId = R.drawable.ic_share_section_shared_labels,
            title = resources.getString(R.string.share_entry_shared_title),
            subtitle = resources.getString(R.string.share_entry_shared_subtitle),
            actionLabel =
                resources.getString(R.string.share_entry_view_action),
            onClick = {
                navigationManager.startActivity(
                    context,
                    SharedLabelScreen.createIntent(context),
                )
            },
            isVisible = {
                val sharedLabelCursor: RecordCursor? = CollaborativeLabelsManager
                    .createDefault()
                    .openLabelTable("name", true)

                try {
                    // A null cursor or zero rows hides the card. The finally block runs after
                    // count has been read, so the cursor is closed only once the check is done.
                    sharedLabelCursor != null && sharedLabelCursor.count > 0
                } finally {
                    sharedLabelCursor?.close()
                }
            },
        )
    }

    private fun buildShareCards(): List<ShareEntry> {
        // Cards appear in this order: family, blog, shared labels, folders, links. For example,
        // with BLOGPOST on, FOLDERS_SHARE off and SHARED_LINKS on, the list has four entries.
        return listOf(buildFamilyShareCard()) +
            buildBlogCards() +
            listOf(buildSharedLabelsCard()) +
            buildFoldersShareCards() +
            buildSharedLinksCards()
    }

    private fun buildFoldersShareCards(): List<ShareEntry> {
        if (featuresHelper.checkFeature(ServerCaps.Feature.FOLDERS_SHARE)) {
            return listOf(buildFoldersShareCard())
        } else return emptyList()
    }

    private fun buildFoldersShareCard(): ShareEntry {
        return ShareEntry(
            iconResId = R.drawable.ic_share_section_shared,
            title = resources.getString(R.string.share_entry_folders_title),
            subtitle = resources.getString(R.string.share_entry_folders_subtitle),
            actionLabel = resources.getString(R.string.share_entry_view_action),
            onClick = {
                context?.let {
                    // context?.let skips navigation when the fragment is no longer attached.
                    navigationManager.startActivity(
                        it,
                        FolderLinksScreen.createIntent(it),
                    )
                }
            },
            isVisible = {
                isSharedFolderSectionActive()
            },
        )
    }

    private fun buildSharedLinksCard(): ShareEntry {
        return ShareEntry(
            iconResId = R.drawable.ic_share_section_links,
            title = resources.getString(R.string.share_entry_links_title),
            subtitle = resources.getString(R.string.share_entry_links_subtitle),
            actionLabel = resources.getString(R.string.share_entry_links_action),
            onClick = {
                context?.let {
                    navigationManager.startActivity(
                        it,
                        DorleVanScreen.createIntent(it),
                    )
                }
            },
            isVisible = {
                isSharedItemsLinksSectionActive()
            },
        )
    }

    private fun buildSharedLinksCards(): List<ShareEntry> {
        if (featuresHelper.checkFeature(ServerCaps.Feature.SHARED_LINKS)) {
            return listOf(buildSharedLinksCard())
        } else return emptyList()
    }

    /**
     * The only caller passes true. On the error path nothing is written, so the previously stored
     * value stays in place.
     */
    private fun updateBlogAvailability(available: Boolean) {
        val store = BlogAvailabilityRepository.getInstance()
        store.setBlogExists(available)
        // Refresh share content
        getBinding().shareRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Defaults to false until storeSharedFolderSectionActive has put a value. Because of this, the
     * folder card starts hidden until the onResume result arrives.
     */
    private fun isSharedFolderSectionActive(): Boolean {
        return Controller.getInstance().notifier
            .getOptional(
                KEY_IS_SHARED_FOLDER_SECTION_ACTIVE,
                Boolean::class.java,
            ).orElse(
                false,
            )
    }

    private fun isSharedItemsLinksSectionActive(): Boolean {
        return Controller.getInstance().notifier
            .getOptional(
                KEY_IS_SHARED_ITEMS_LINKS_SECTION_ACTIVE,
                Boolean::class.java,
            ).orElse(
                false,
            )
    }

    /**
     * Builds a new FoldersViewRepository on each call, using an empty folder search, and maps the
     * linked-folder list to whether it is non-empty. The work runs on the io scheduler and the
     * result is delivered on the main thread, so the callback can touch views.
     */
    private fun isSharedFolderSectionAvailable(): Single<Boolean> {
        return FoldersViewRepository(
            FolderSearch.EmptyFolderSearch,
            DefaultFileDeleter(),
            DefaultFileDownloader(),
            AppFactory.createMediaSapi(),
            AppFactory.getFolderClient(),
            ServerCaps.fromController(Controller.getInstance()),
        ).getLinkedFolders()
            .map { links -> links.isNotEmpty() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = ShareBinding.inflate(inflater, container, false)
        val root: View = getBinding().root
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * The three subscriptions are independent and are added to lifecycleDisposable. Each success
     * path ends by notifying the adapter.
     */
    override fun onResume() {
        super.onResume()
        if (featuresHelper.checkFeature(ServerCaps.Feature.BLOGPOST)) {
            // A successful blog check stores true and redraws the list. An error only redraws,
            // leaving the stored flag unchanged. With BLOGPOST off, the list is simply redrawn.
            lifecycleDisposable().add(
                blogDomain
                    .checkBlogAvailable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            updateBlogAvailability(true)
                        },
                        {
                            getBinding().shareRecyclerView.adapter?.notifyDataSetChanged()
                        },
                    ),
            )
        } else {
            getBinding().shareRecyclerView.adapter?.notifyDataSetChanged()
        }

        // The result is stored before notifying because the card's isVisible lambda reads the
        // notifier. Notifying first would redraw the list with the old value.
        lifecycleDisposable().add(
            isSharedFolderSectionAvailable()
                .subscribe(
                    { folderLinksAvailable ->
                        storeSharedFolderSectionActive(folderLinksAvailable)
                        getBinding().shareRecyclerView.adapter?.notifyDataSetChanged()
                    },
                    FoldersErrorLogger,
                ),
        )

        // hasSharedLinks is moved to the io scheduler and observed on the main thread, which
        // matches the folder check.
        lifecycleDisposable().add(
            sharedLinksRepository.hasSharedLinks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { sharedLinksAvailable ->
                        storeSharedLinksSectionActive(sharedLinksAvailable)
                        getBinding().shareRecyclerView.adapter?.notifyDataSetChanged()
                    },
                    SharedLinksErrorLogger,
                ),
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Re-binds to the view returned by onCreateView. The cards and their feature-flag checks
        // are built at this point.
        binding = ShareBinding.bind(view)
        getBinding().shareRecyclerView.layoutManager = LinearLayoutManager(context)
        getBinding().shareRecyclerView.adapter =
            ShareAdapter(
                shareCards = buildShareCards(),
                context = requireContext(),
            )
    }

    /**
     * The value lives in the shared Controller notifier under a key prefixed with the fragment
     * name, which isVisibleSharedFolderSectionActive later reads.
     */
    private fun storeSharedFolderSectionActive(isActive: Boolean) {
        Controller.getInstance()
            .notifier
            .put(KEY_IS_SHARED_FOLDER_SECTION_ACTIVE, isActive)
    }

    private fun storeSharedLinksSectionActive(isActive: Boolean) {
        Controller.getInstance()
            .notifier
            .put(KEY_IS_SHARED_ITEMS_LINKS_SECTION_ACTIVE, isActive)
    }

    /**
     * Replaces the adapter with a freshly built card list, so feature-flag changes take effect
     * here. It then notifies the new adapter.
     */
    override fun onRefresh() {
        super.onRefresh()
        getBinding().shareRecyclerView.adapter =
            ShareAdapter(
                shareCards = buildShareCards(),
                context = requireContext(),
            )
        getBinding().shareRecyclerView.adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * These keys connect the store methods with the isActive readers. Both sides must use the
         * same string.
         */
        private const val KEY_IS_SHARED_FOLDER_SECTION_ACTIVE = "ShareFragment.isSharedFolderSectionActive"
        private const val KEY_IS_SHARED_ITEMS_LINKS_SECTION_ACTIVE =
            "ShareFragment.isSharedItemsLinksSectionActive"
    }

    /**
     * Logs folder-check failures under the ShareFragment tag and does nothing else, so the stored
     * flag and the list stay as they were.
     */
    private object FoldersErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            LogUtils.error(
                "ShareFragment",
                FoldersErrorMessage,
                e,
            )
        }

        /**
         * The message is passed as a Supplier, so LogUtils receives it lazily rather than as a
         * built string.
         */
        private object FoldersErrorMessage : Supplier<String> {
            override fun get(): String {
                return "Error while updating folders availability."
            }
        }
    }

    /**
     * Logs failures of the shared-links check the same way, leaving the links flag unchanged.
     */
    private object SharedLinksErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            LogUtils.error(
                "ShareFragment",
                SharedLinksErrorMessage,
                e,
            )
        }

        private object SharedLinksErrorMessage : Supplier<String> {
            override fun get(): String {
                return "Error while updating shared items links availability."
            }
        }
    }
}
