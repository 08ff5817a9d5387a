/*
 * Shows a folder tree as a scrolling list and turns each user action into an intent pushed on a
 * PublishSubject that FoldersViewModel consumes. The view model answers with a stream of
 * FolderListState values and a stream of one-off effects. render turns each state into visible
 * panels, options-menu flags, breadcrumbs and action-mode state. handleEvent turns each effect
 * into a toast, an error message or a shared link. Menu items, adapter callbacks, dialogs and
 * activity results all end in intents.onNext, so intents and viewModel must be created in onStart
 * before any of them runs. selectedGuids holds the items chosen for a move while the picker
 * activity is open, including across process death.
 */
package com.gallavio.folders.ui

import app.analytics.AnalyticsHolder
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.platform.ServiceLocator
import ui.BackPressListener
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.analytics.constants.Event
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.android.activities.BaseFragment
import com.gallavio.client.controller.BandwidthSaverController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.ServerCaps
import com.gallavio.client.controller.ToastHelper
import com.gallavio.client.customization.Customization
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.folders.AddItemsToFolderIntent
import com.gallavio.folders.ConnectivityChangedIntent
import com.gallavio.folders.CreateFolderIntent
import com.gallavio.folders.DeleteCurrentFolderLinkIntent
import com.gallavio.folders.DeleteFolderIntent
import com.gallavio.folders.DeleteFolderLinkIntent
import com.gallavio.folders.DownloadItemsIntent
import com.gallavio.folders.EnterMultiselectIntent
import com.gallavio.folders.ExitMultiselectIntent
import com.gallavio.folders.FolderPath
import com.gallavio.folders.FolderPathEntry
import com.gallavio.folders.DefaultFileDeleter
import com.gallavio.folders.DefaultFileDownloader
import com.gallavio.folders.FoldersIntent
import com.gallavio.folders.FolderSearch
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.folders.FoldersViewRepository.FolderEntry
import com.gallavio.folders.FoldersViewRepository.ItemEntry
import com.gallavio.folders.LoadFolderIntent
import com.gallavio.folders.LoadRootFolderIntent
import com.gallavio.folders.MoveFolderToTrashIntent
import com.gallavio.folders.MoveItemsIntent
import com.gallavio.folders.NavigateBackIntent
import com.gallavio.folders.NavigateToPathIntent
import com.gallavio.folders.OpenFolderIntent
import com.gallavio.folders.RefreshFolderIntent
import com.gallavio.folders.RemoveItemsFromFolderIntent
import com.gallavio.folders.RenameFolderEntryIntent
import com.gallavio.folders.RenameFolderIntent
import com.gallavio.folders.SelectAllIntent
import com.gallavio.folders.ShareCurrentFolderLinkIntent
import com.gallavio.folders.ToggleFolderSelectionIntent
import com.gallavio.folders.ToggleItemSelectionIntent
import com.gallavio.folders.TrashCurrentFolderIntent
import com.gallavio.folders.TrashItemIntent
import com.gallavio.folders.TrashSelectedItemsIntent
import com.gallavio.network.NetworkStatus
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.util.Log
import com.gallavio.util.RxUtils
import com.gallavio.zefiro.R
import app.ui.binding.FragFoldersBinding
import app.wiring.AppFactory
import views.ItemImageHelper
import app.folders.FolderSourcePicker
import app.folders.CreateFolderDialog
import app.screen.ErrorView
import app.screen.ScreenView
import helpers.PremiumLabelHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import app.mvi.ViewModelFactories
import app.connectivity.NetworkStatusObserver
import app.share.LinkShareAction
import sharing.LinkSharer
import analytics.monitor.AnalyticsFlusher

/**
 * Hosts the folder list. As a BackPressListener it consumes back presses while the state reports a
 * parent, and as an AnalyticsFlusher it reports the folders screen.
 */
class FoldersFragment : BaseFragment(), BackPressListener, ErrorView, AnalyticsFlusher {

    /**
     * Both are assigned in onStart. Touching either before the first onStart throws
     * UninitializedPropertyAccessException, and this applies to goToTop, onVisible and every
     * callback below that pushes an intent.
     */
    lateinit var viewModel: FoldersViewModel
    lateinit var intents: PublishSubject<FoldersIntent>

    /**
     * Rebuilt against the current binding on every onStart and updated at the end of render; it
     * stays null before the first start.
     */
    private var breadcrumbController: BreadcrumbsController? = null
    /**
     * Replaced by recreateAdapter whenever the entry list changes, so its lambdas close over the
     * state that created it. initRecyclerView gives it a first value so bindRecyclerView has
     * entries to compare.
     */
    private lateinit var currentAdapter: SelectableFoldersAdapter
    /**
     * Holds a value only between onCreateView and onDestroyView; the binding getter throws
     * NullPointerException outside that window.
     */
    private var _binding: FragFoldersBinding? = null
    private val binding: FragFoldersBinding
        get() = _binding!!

    private val networkStatusObserver = NetworkStatusObserver.getInstance()
    /**
     * Last flags applied to the options menu. updateMenuState replaces them and invalidates the
     * menu only when a new set differs.
     */
    private var menuState: FolderMenuState = FolderMenuState()
    /**
     * Kept current by observePremiumStatus and read when the menu is prepared. It starts as not
     * supported, so the premium items stay hidden until the feature stream reports otherwise.
     */
    private var premiumStatus: PremiumFeatureHookStatus = PremiumFeatureHookStatus.FeatureNotSupported
    private val itemPlayer = AppFactory.getItemPlayer()

    /**
     * Lazy, so its intent lambdas are built on first use, which is the first render after onStart.
     */
    private val actionModeManager: FoldersActionModeManager by lazy { createActionModeManager() }
    private val featuresHelper by lazy { AppFactory.createServerCapabilities() }
    private val customization: Customization by lazy { AppFactory.getCustomization() }
    private val localization by lazy { Controller.getInstance().sourceManager }
    private val dialogManager by lazy { ServiceLocator.getDialogManager() }
    private val refreshablePluginManager by lazy { AppFactory.getCacheManager() }
    private val displayManager by lazy { AppFactory.getUploadStatus() }
    private val bandwidthSaverController: BandwidthSaverController by lazy { AppFactory.createBandwidthSaverController() }
    private val navigationManager by lazy { AppFactory.createNavigationService() }
    private val secureShareFeature by lazy { AppFactory.getSecureShareFolderFeatureCompat() }
    private val systemInformation: SystemInformation by lazy {
        Controller.getInstance().systemInformation
    }

    /** GUIDs captured from selection at the moment the move-picker is opened.
     *  Survive process death via onSaveInstanceState / onViewStateRestored. */
    private var selectedGuids: Set<String> = emptySet()

    /**
     * The activity is passed as a supplier so requireActivity runs when the callback acts, not
     * while the fragment is constructed and still detached. Passing displayManager and
     * localization here reads those lazy properties, so both are created together with the
     * fragment. Each override turns a folder-row menu action into the matching intent.
     */
    private val folderEntryMenuCallback = object : FolderEntryBaseMenuCallback(
        { requireActivity() },
        displayManager,
        localization,
        navigationManager,
    ) {
        override fun moveToTrash(folderId: String) {
            intents.onNext(MoveFolderToTrashIntent(folderId))
        }

        override fun deleteFolderLink(folderId: String) {
            intents.onNext(DeleteFolderLinkIntent(folderId))
        }

        override fun renameFolder(folderId: String, currentName: String) {
            intents.onNext(RenameFolderEntryIntent(folderId, currentName))
        }

        override fun deleteFolder(folderId: String) {
            intents.onNext(DeleteFolderIntent(folderId))
        }
    }

    /**
     * Actions given to the adapter for file rows outside multiselect. Each override starts an
     * operation and returns true. canSelectFile removes the item from the folder, canDeleteFile
     * opens the move picker, canMoveFile asks to trash the item and canRenameFile starts a
     * bandwidth-checked download.
     */
    private val fileItemActions = object : FileItemActions {
        override fun canSelectFile(item: ItemEntry): Boolean {
            dispatchDeleteFolders(setOf(item.id))
            return true
        }

        override fun canDeleteFile(item: ItemEntry): Boolean {
            openMovePicker(setOf(item.id))
            return true
        }

        override fun canMoveFile(item: ItemEntry): Boolean {
            trashFolder(item)
            return true
        }

        override fun canRenameFile(item: ItemEntry): Boolean {
            checkBandwidthAndProcess(setOf(item.id))
            return true
        }
    }
    /**
     * Registered as a field because the Activity Result API requires registration before the
     * fragment reaches STARTED. On RESULT_OK it reads the picked GUIDs and the source id from the
     * picker's extras, then adds the items to the current folder under that source's name. Any
     * other result code does nothing.
     */
    private val editFolderLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val selectedGuids = data?.extras
                    ?.getStringArray("AndroidPickItemsFromSource_guids")
                    ?.toSet()
                // Bundle.getInt gives 0 when the key is absent, so this is null only when the
                // result carries no data or no extras.
                val mediaPluginId = result.data?.extras?.getInt("AndroidPickItemsFromSource_refreshableId")
                // Both values are needed: without GUIDs there is nothing to add, and without the
                // id the source name cannot be looked up.
                if (selectedGuids != null && mediaPluginId != null) {
                    val sourceName = refreshablePluginManager.getSourceById(mediaPluginId).name
                    intents.onNext(AddItemsToFolderIntent(selectedGuids, sourceName))
                }
            }
        }

    /**
     * Receives the folder chosen in FoldersPickerScreen. A cancelled picker, a missing extra or an
     * extra of another type leaves targetPath null, and then nothing is sent.
     */
    private val moveFolderLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val targetPath = if (result.resultCode == Activity.RESULT_OK)
                result.data?.getSerializableExtra("RESULT_PATH") as? FolderPath
            else
                null

            targetPath?.let {
                // Uses the field captured in openMovePicker, possibly restored after process
                // death, rather than the live selection, which may have changed while the picker
                // was open.
                intents.onNext(MoveItemsIntent(selectedGuids, it))
            }
            // Cleared on every result, cancellation included, so a later move cannot reuse an old
            // selection.
            selectedGuids = emptySet()
        }

    /**
     * Reads the view model's current state directly rather than the last rendered one, so
     * viewModel must already be initialised.
     */
    private val viewState: FolderListState?
        get() = viewModel.getState()

    /**
     * True when the current state has a parent folder; onBackPressed uses it to decide whether to
     * navigate up inside the list.
     */
    private val isSelectionMode: Boolean
        get() = viewModel.getState().hasParent

    /**
     * Everything here is rebuilt on each start because onStop completes the intent subject, and a
     * completed subject ignores later onNext calls. ViewModelProvider returns the view model
     * already scoped to this fragment if one exists, so the factory and createViewModel run only
     * when none does.
     */
    override fun onStart() {
        super.onStart()
        intents = PublishSubject.create()
        viewModel = ViewModelProvider(this, ViewModelFactories.create { createViewModel() })
            .get(FoldersViewModel::class.java)

        // distinctUntilChanged drops a state equal to the previous one, so render and its menu and
        // adapter work run only on real changes. Errors are logged and end this subscription.
        lifecycleDisposable().add(
            viewModel.states
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::render) { e -> Log.error("FoldersFragment", { "Error: " }, e) },
        )

        // Effects are not deduplicated, so two equal toasts in a row are both shown.
        lifecycleDisposable().add(
            viewModel.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::handleEvent) { e -> Log.error("FoldersFragment", { "Event error: " }, e) },
        )

        // Binds the fresh subject and hands over loadRootFolder, which chooses between the
        // argument folder and the root.
        viewModel.bind(intents) { loadRootFolder() }

        // Every status other than DISCONNECTED counts as connected. The resulting flag drives the
        // offline panel and the menu flags in render.
        lifecycleDisposable().add(
            networkStatusObserver.statusStream
                .observeOn(AndroidSchedulers.mainThread())
                .map { status -> ConnectivityChangedIntent(status != NetworkStatus.DISCONNECTED) }
                .subscribe { intents.onNext(it) },
        )

        // Wire breadcrumb navigation events into the MVI intent stream
        breadcrumbController = BreadcrumbsController(binding.breadcrumbs, true)
        // Only folder clicks on the breadcrumb bar are forwarded, each becoming a
        // NavigateToPathIntent with the clicked path.
        breadcrumbController?.intentStream()
            ?.ofType(BreadcrumbsController.BreadcrumbIntent.FolderClickIntent::class.java)
            ?.map { intent -> NavigateToPathIntent(intent.folderPath) }
            ?.subscribe(intents)
    }

    override fun onStop() {
        super.onStop()
        // Ends the stream for this start; onStart creates a new subject and binds it again.
        intents.onComplete()
    }

    /**
     * Binds again to the view inflated in onCreateView, fills the root placeholder text, gives
     * currentAdapter its first value and hides every panel until the first render.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragFoldersBinding.bind(view)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        showEmptyRootPlaceholder()
        initRecyclerView()
        hideAllViews()
        observePremiumStatus()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Overwrites selectedGuids only when the saved bundle holds the key, so a fresh start
        // keeps the empty set.
        savedInstanceState?.getStringArray(KEY_SELECTED_GUIDS)?.toSet()?.let {
            selectedGuids = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Makes the host call this fragment's menu callbacks below.
        setHasOptionsMenu(true)
        _binding = FragFoldersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first leaves only this fragment's items in the menu. The plain share item is
        // removed when the server does not report FOLDERS_SHARE, so onPrepareOptionsMenu then
        // finds nothing for it.
        menu.clear()
        inflater.inflate(R.menu.menu_folders, menu)
        if (!canShareFolders()) {
            menu.removeItem(R.id.menuid_share_link_folder)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Each findItem uses ?. because an item may be absent, such as the share item removed in
        // onCreateOptionsMenu.
        menu.findItem(R.id.menuid_search)?.isVisible = menuState.searchFolder
        menu.findItem(R.id.menuid_create_folder)?.isVisible = menuState.createFolder
        menu.findItem(R.id.menuid_delete_folder)?.isVisible = menuState.deleteFolder
        menu.findItem(R.id.menuid_rename_folder)?.isVisible = menuState.renameFolder
        menu.findItem(R.id.menuid_enter_multiselect)?.isVisible = menuState.enterMultiselect
        menu.findItem(R.id.menuid_share_link_folder)?.isVisible = menuState.shareLinkFolder
        menu.findItem(R.id.menuid_delete_link_folder)?.isVisible = menuState.deleteLinkFolder
        // The secure-share item shows only for an unshared folder that allows sharing, and only
        // while the premium status is active or activatable. In the activatable case its title
        // gets the premium decoration. Example: shareLinkFolder true, folder not shared and status
        // FeatureActive give a visible item with the plain title.
        menu.findItem(R.id.menuid_share_link_folder_with_permissions)?.let { item ->
            item.isVisible =
                menuState.shareLinkFolder && !menuState.isSharedFolder && isPremiumFeatureActive()
            if (premiumStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                item.title =
                    PremiumLabelHelper.decorateTitle(
                        localization.getMessage("common_share_link_securily"),
                        requireContext(),
                    )
            }
        }

        // The manage variant is the counterpart for an already shared folder and opens the same
        // permissions screen.
        menu.findItem(R.id.menuid_share_manage_link_folder_with_permissions)?.let { item ->
            item.isVisible = menuState.shareLinkFolder && menuState.isSharedFolder && isPremiumFeatureActive()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every handled id returns true to mark the selection consumed; unknown ids go to the
        // superclass.
        return when (item.itemId) {
            R.id.menuid_add_to_folder -> {
                openAddToFolderPicker()
                true
            }
            R.id.menuid_create_folder -> {
                createFolderDialog()
                true
            }
            R.id.menuid_delete_folder -> {
                confirmDeleteFolder()
                true
            }
            R.id.menuid_delete_link_folder -> {
                deleteLinkFolder()
                true
            }
            R.id.menuid_enter_multiselect -> {
                enterMultiselect()
                true
            }
            R.id.menuid_rename_folder -> {
                renameFolderDialog()
                true
            }
            R.id.menuid_search -> {
                openSearch()
                true
            }
            R.id.menuid_share_link_folder -> {
                shareLinkFolder()
                true
            }
            R.id.menuid_share_link_folder_with_permissions -> {
                shareFolderWithPermissions()
                true
            }
            R.id.menuid_share_manage_link_folder_with_permissions -> {
                shareFolderWithPermissions()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the GUIDs held for a pending move, so moveFolderLauncher can still use them if the
        // process dies while the picker is open.
        outState.putStringArray(KEY_SELECTED_GUIDS, selectedGuids.toTypedArray())
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the press and asks the view model to go up a level; false lets
        // the host handle it.
        if (isSelectionMode) {
            intents.onNext(NavigateBackIntent)
            return true
        }
        return false
    }

    override fun flush() {
        val analyticMonitor = AnalyticsHolder.monitor
        // Reports the folders screen to the analytics monitor with no extra data.
        analyticMonitor.trackScreen(hostActivity, ActivityName.FoldersScreen, null)
    }

    override fun goToTop() {
        // Reloads from the root folder through the intent stream.
        intents.onNext(LoadRootFolderIntent)
    }

    override fun onVisible() {
        super.onVisible()
        // Each time the screen becomes visible, the current folder is refreshed.
        intents.onNext(RefreshFolderIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The viewer answers REMOVED_FROM_FOLDER after Move to folder or Remove from folder.
        if (resultCode == Activity.RESULT_OK && data?.hasExtra("REMOVED_FROM_FOLDER") == true) intents.onNext(RefreshFolderIntent)
    }

    // ---- MVI render / event dispatch ----

    fun render(state: FolderListState) {
        // Every call starts with all panels hidden and then shows the ones the state asks for, so
        // no earlier panel stays visible.
        hideAllViews()
        // Action mode follows the state before the connectivity check, so multiselect entry and
        // exit are applied even while offline.
        actionModeManager.onStateChanged(activity, state)
        updateMenuState(state)

        // Offline takes priority over loading and content: only the no-connection panel shows, and
        // the breadcrumbs are left as they were.
        if (!state.isConnected) {
            binding.noConnectionView.root.visibility = visibilityFor(true)
            return
        }

        when {
            state.isLoading -> binding.progress.visibility = visibilityFor(true)
            // An empty listing shows the root or subfolder placeholder. The list is still bound,
            // so its adapter matches the state.
            state.entries.isEmpty() -> {
                if (state.currentPath.isRootFolder()) {
                    binding.emptyRootView.root.visibility = visibilityFor(true)
                } else {
                    binding.emptySubfolderView.visibility = visibilityFor(true)
                }
                bindRecyclerView(state)
                binding.recyclerView.visibility = visibilityFor(!state.isLoading)
            }
            else -> {
                bindRecyclerView(state)
                binding.recyclerView.visibility = visibilityFor(!state.isLoading)
            }
        }

        // Update breadcrumbs with the current path and multiselect state
        breadcrumbController?.update(state.currentPath, state.isMultiselect)
    }

    private fun updateMenuState(state: FolderListState) {
        // Compares with != and invalidates only on a difference, so repeated renders of the same
        // flags do not rebuild the menu.
        val newState = buildMenuState(state)
        if (newState != menuState) {
            menuState = newState
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Builds the eight flags by position. Every flag requires a connection. The fifth ignores
     * loading and depends only on not being in multiselect, and the last two need a shared folder.
     * Example: at the root, connected, not loading, not shared and not in multiselect gives true,
     * true, false, false, true, false, false, false.
     */
    private fun buildMenuState(state: FolderListState) = run {
        val connected = state.isConnected
        val notLoading = !state.isLoading
        val isRoot = state.currentPath.isRootFolder()
        val isShared = state.currentPath.isShared()
        FolderMenuState(
            connected && notLoading,
            connected && notLoading,
            connected && !isRoot && notLoading,
            connected && !isRoot && notLoading,
            connected && !state.isMultiselect,
            connected && notLoading && !isRoot,
            connected && notLoading && isShared,
            connected && notLoading && isShared,
        )
    }

    fun handleEvent(event: FoldersViewModel.Effect) {
        // Handles the view model's one-shot effects, one branch for each of the four Effect types.
        when (event) {
            is FoldersViewModel.Effect.TooMuchItemsSelected ->
                ToastHelper.showFormattedToast(event.count, event.limit)
            is FoldersViewModel.Effect.Success ->
                ToastHelper.showLocalizedToast(event.message)
            is FoldersViewModel.Effect.Error ->
                showErrorForCode(event.code)
            is FoldersViewModel.Effect.DisplayLink ->
                LinkSharer().shareLink(activity, event.link)
        }
    }

    private fun showErrorForCode(code: String) {
        // Known codes map to specific messages, FOL-1036 maps to a text built from the system
        // limits, and any other code gives a generic retry message. Nothing is shown while there
        // is no state.
        if (viewState == null) return
        val msg = when (code) {
            "FOL-1015" -> localization.getMessage("folder_max_depth_error_message")
            "FOL-1035" -> localization.getMessage("folder_max_number_error_message")
            "FOL-1036" -> buildLimitErrorMessage()
            else -> localization.getMessage("folder_something_went_wrong_please_try_again")
        }
        displayManager.postToast(msg)
    }

    // ---- Dialog / navigation helpers ----

    private fun createFolderDialog() {
        // Returns without a dialog if the fragment is detached; the callback sends the entered
        // name unchanged.
        val fragmentActivity = activity ?: return
        CreateFolderDialog().showCreateFolderDialog(fragmentActivity) { name ->
            intents.onNext(CreateFolderIntent(name))
        }
    }

    private fun confirmDeleteFolder() {
        // Trashes the folder being viewed after confirmation. The message inserts the trash expiry
        // in days, converted to Int.
        if (!ensureConnected()) return
        ServiceLocator.getDialogManager().createDialog(
            activity,
            localization.getMessage("open_item_trash_title_single_folder"),
            localization.getIndexedMessage(
                "item_trash_expire_message",
                systemInformation.trashExpireTimeInDays.toInt(),
            ),
            localization.getMessage("open_item_trash_confirm"),
            Runnable { intents.onNext(TrashCurrentFolderIntent) },
            localization.getMessage("open_item_trash_cancel"),
            null,
        )
    }

    private fun deleteLinkFolder() {
        // Needs both a loaded state and a path name; if either is missing, this does nothing.
        val folderPath = viewState?.currentPath ?: return
        val folderName = folderPath.name() ?: return
        confirmDeleteLinkFolder(folderName) { intents.onNext(DeleteCurrentFolderLinkIntent) }
    }

    private fun confirmDeleteLinkFolder(folderName: String, onConfirm: (() -> Unit)?) {
        if (!ensureConnected()) return
        // The escaped \${FOLDER_NAME} is a literal placeholder in the localized text, not a Kotlin
        // template, and it is replaced by the folder name. A null onConfirm gives the dialog no
        // confirm action.
        val message = localization.getMessage("delete_folder_link_dialog_confirm_message")
            .replace("\${FOLDER_NAME}", folderName)
        ServiceLocator.getDialogManager().createDialog(
            activity,
            null,
            message,
            localization.getMessage("delete_folder_link_dialog_ok"),
            onConfirm?.let { action -> Runnable { action() } },
            localization.getMessage("delete_folder_link_dialog_cancel"),
            null,
        )
    }

    private fun enterMultiselect() {
        intents.onNext(EnterMultiselectIntent)
    }

    private fun openSearch() {
        // Requires a state with a current path. The search screen opens through the sync manager
        // with the folder id in EXTRA_FOLDER_ID.
        val folderId = viewState?.currentPath?.guid() ?: return
        val bundle = Bundle()
        bundle.putString("EXTRA_FOLDER_ID", folderId)
        val controller = Controller.getInstance()
        controller.syncManager.showScreenBundle(Controller.ScreenID.FOLDERS_SEARCH_SCREEN, bundle)
    }

    private fun renameFolderDialog() {
        if (!ensureConnected()) return
        // Pre-fills the dialog with the breadcrumb path's name, which may be null. The entered
        // name is trimmed; an empty result, such as three spaces, shows a toast instead of sending
        // RenameFolderIntent.
        val currentName = breadcrumbController?.path?.name()
        ServiceLocator.getDialogManager().showActivityEditTextDialog(
            activity,
            localization.getMessage("rename_folder_dialog_title"),
            currentName,
            false,
            localization.getMessage("rename_folder_dialog_ok"),
            { name ->
                val newName = name.trim()
                if (newName.isEmpty()) {
                    displayManager.postToast(localization.getMessage("rename_folder_dialog_empty_name"))
                } else {
                    intents.onNext(RenameFolderIntent(newName))
                }
            },
            localization.getMessage("rename_folder_dialog_cancel"),
            null,
        )
    }

    private fun shareLinkFolder() {
        if (!ensureConnected()) return
        intents.onNext(ShareCurrentFolderLinkIntent)
    }

    private fun shareFolderWithPermissions() {
        if (!ensureConnected()) return
        // The !! throws NullPointerException when there is no state, so this depends on the menu
        // item appearing only after a state has been rendered.
        val folderPath = viewState?.currentPath!!
        folderEntryMenuCallback.startLinkPermissionsScreen(folderPath.guid(), true)
    }

    private fun showTrashDialog() {
        if (!ensureConnected()) return
        // Missing selections count as zero. The single-folder title is used only for exactly one
        // folder and no files, so one folder and two files get the general title.
        val fileCount = getSelectedGuids()?.size ?: 0
        val folderCount = getSelectedFolderGuids()?.size ?: 0
        val message = if (folderCount == 1 && fileCount == 0) {
            localization.getMessage("open_item_trash_title_single_folder")
        } else {
            localization.getMessage("open_item_trash_title")
        }
        ServiceLocator.getDialogManager().createDialog(
            activity,
            message,
            localization.getIndexedMessage(
                "item_trash_expire_message",
                systemInformation.trashExpireTimeInDays.toInt(),
            ),
            localization.getMessage("open_item_trash_confirm"),
            Runnable { intents.onNext(TrashSelectedItemsIntent) },
            localization.getMessage("open_item_trash_cancel"),
            null,
        )
    }

    private fun moveSelectedFolders() {
        // This and the next two action-mode handlers read file GUIDs from the current state and
        // return without acting when there is no state.
        val guids = getSelectedGuids() ?: return
        openMovePicker(guids)
    }

    private fun deleteSelectedFolders() {
        val guids = getSelectedGuids() ?: return
        dispatchDeleteFolders(guids)
    }

    private fun shareSelectedFolders() {
        val guids = getSelectedGuids() ?: return
        checkBandwidthAndProcess(guids)
    }

    private fun sendSelectedItems() {
        // Shares links for the selected file GUIDs; needs an attached context and a state.
        val context = context ?: return
        val guids = getSelectedGuids() ?: return
        LinkShareAction(context, Controller.getInstance()).shareLinks(guids.toList())
    }

    private fun dispatchDeleteFolders(guids: Set<String>) {
        // Sends RemoveItemsFromFolderIntent for the given GUIDs after the connectivity check. Both
        // the file-row action and the multiselect handler use it.
        if (!ensureConnected()) return
        intents.onNext(RemoveItemsFromFolderIntent(guids))
    }

    /**
     * Both selections are null only when there is no state.
     */
    private fun getSelectedGuids(): Set<String>? = viewState?.selectedFilesGuids

    private fun getSelectedFolderGuids(): Set<String>? = viewState?.selectedFolderGuids

    private fun openAddToFolderPicker() {
        if (!ensureConnected()) return
        // Each Bundle the source picker emits becomes extras for the item-picking activity, whose
        // result comes back through editFolderLauncher.
        FolderSourcePicker(
            dialogManager,
            localization,
            refreshablePluginManager,
        ).pickItemsForFolder(hostActivity)
            .map { b ->
                val intent = Intent(context, AndroidPickItemsFromSource::class.java)
                    .putExtras(b)
                editFolderLauncher.launch(intent)
            }.subscribe()
    }

    private fun openFolderEntry(entry: FolderPathEntry) {
        // In multiselect, a folder tap toggles the folder's selection instead of opening it.
        if (viewState?.isMultiselect == true) {
            intents.onNext(ToggleFolderSelectionIntent(entry.guid))
            return
        }
        intents.onNext(OpenFolderIntent(entry))
    }

    private fun openMovePicker(guids: Set<String>) {
        if (!ensureConnected()) return
        // Stores the GUIDs before launching, because the result callback has no other record of
        // which items to move. The picker is configured with the move title and action keys.
        selectedGuids = guids
        moveFolderLauncher.launch(
            Intent(context, FoldersPickerScreen::class.java)
                .putExtra(
                    "EXTRA_CONFIGURATION",
                    FoldersPickerScreen.FolderPickerConfiguration(
                        "folder_picker_title_move",
                        "folder_picker_action_move",
                    ),
                ),
        )
    }

    // ---- Other helpers ----

    private fun bindRecyclerView(state: FolderListState) {
        // When the entry list changes by equality, a new adapter is built. When it is unchanged,
        // the adapter is kept, only the selection mode and selected predicates are refreshed from
        // this state, and every row is redrawn.
        if (currentAdapter.entries != state.entries) {
            recreateAdapter(state)
        } else {
            currentAdapter.setSelection(
                state.isMultiselect,
                { folder -> state.selectedFolderGuids.contains(folder.folderId) },
                { file -> state.selectedFilesGuids.contains(file.id) },
            )
            currentAdapter.notifyDataSetChanged()
        }
    }

    /**
     * All lambdas capture this state, so they see its path and selections until the next recreate.
     * In multiselect, the row menus and file actions are passed as null. The item click converts
     * the folder guid with toLong, which throws NumberFormatException for a non-numeric guid.
     */
    private fun recreateAdapter(state: FolderListState) {
        currentAdapter = SelectableFoldersAdapter(
            state.entries,
            requireContext(),
            { item -> openItem(item.id, item.name, state.currentPath.guid().toLong()) },
            { folder -> openFolderEntry(FolderPathEntry(folder.name, folder.folderId, folder.isShared)) },
            if (state.isMultiselect) null else folderEntryMenuCallback,
            if (!state.isMultiselect) fileItemActions else null,
            AppFactory.createImageLoader(requireContext().applicationContext),
            AppFactory.createImageUrlProvider(),
            customization,
            ItemImageHelper(requireContext()),
            secureShareFeature,
            { item -> emitItemOpen(item) },
            { folder -> emitBreadcrumbNavigation(folder) },
            { file -> state.selectedFilesGuids.contains(file.id) },
            { folder -> state.selectedFolderGuids.contains(folder.folderId) },
        )
        binding.recyclerView.adapter = currentAdapter
    }

    private fun emitBreadcrumbNavigation(folder: FolderEntry) {
        // Toggles the folder's selection; it does not navigate.
        intents.onNext(
            ToggleFolderSelectionIntent(folder.folderId),
        )
    }

    private fun emitItemOpen(file: ItemEntry) {
        // Toggles the file's selection by id and name; it does not open the file.
        intents.onNext(ToggleItemSelectionIntent(file.id, file.name))
    }

    private fun openItem(itemId: String, fileId: String, folderId: Long) {
        // The second parameter receives the item's name from the adapter callback and goes to both
        // the toggle intent and the player. Outside multiselect, the item plays with previewer
        // options built from the folder id, and the open is logged.
        if (viewState?.isMultiselect == true) {
            intents.onNext(ToggleItemSelectionIntent(itemId, fileId))
        } else {
            itemPlayer.play(itemId, fileId, PreviewerOption(true, folderId), this)
            AnalyticsHolder.monitor.logEvent(Event.FOLDERS_ITEM_OPEN)
        }
    }

    private fun canShareFolders(): Boolean {
        // Server capability lookup; when it is false, the share item is removed from the menu.
        return featuresHelper.checkFeature(ServerCaps.Feature.FOLDERS_SHARE)
    }

    private fun checkBandwidthAndProcess(fileIds: Set<String>) {
        // Takes the largest item size in the whole current listing, not only among fileIds.
        // Folders are skipped, and an empty or missing listing gives 0. Example: items sized 10,
        // 250 and 40 give 250. On completion, DownloadItemsIntent carries the GUIDs and the
        // negation of confirmedAfterWarning.
        if (!ensureConnected()) return

        // Largest item size among the items shown in the current folder
        val maxItemSize = viewState?.entries
            ?.filterIsInstance<ItemEntry>()
            ?.map { fileItem -> fileItem.size }
            ?.maxOrNull() ?: 0L

        // The cast throws ClassCastException unless the host activity implements ScreenView.
        bandwidthSaverController.requestTransfer(
            activity as ScreenView,
            object : BandwidthSaverController.BandwidthTask {
                override fun complete(confirmedAfterWarning: Boolean) {
                    intents.onNext(DownloadItemsIntent(fileIds, !confirmedAfterWarning))
                }

                override fun isBandwidthAvailable(bandwidthLimit: Long): Boolean {
                    // Returns true when the largest item, 250 in the example above, exceeds
                    // bandwidthLimit. With a maximum of 0, it is false for any non-negative limit.
                    return maxItemSize > bandwidthLimit
                }
            },
            true,
            false,
            false,
        )
    }

    private fun initRecyclerView() {
        // Gives currentAdapter an empty list and no-op click handlers so bindRecyclerView has
        // entries to compare on the first render. This adapter is not set on the RecyclerView
        // here.
        currentAdapter = SelectableFoldersAdapter(
            emptyList(),
            requireContext(),
            {},
            {},
            folderEntryMenuCallback,
            fileItemActions,
            AppFactory.createImageLoader(requireContext().applicationContext),
            AppFactory.createImageUrlProvider(),
            customization,
            ItemImageHelper(requireContext()),
            secureShareFeature,
        )
    }

    private fun loadRootFolder() {
        // A folder id from newInstance's arguments loads that folder; without it, the root is
        // loaded.
        arguments?.getString(EXTRA_ROOT_FOLDER_ID)?.let {
            intents.onNext(LoadFolderIntent(it))
        } ?: run {
            intents.onNext(LoadRootFolderIntent)
        }
    }

    private fun showEmptyRootPlaceholder() {
        // Fills the root-empty placeholder once per view; render only toggles its visibility.
        with(binding.emptyRootView) {
            placeholderLabel.text =
                localization.getMessage("root_folder_view_empty_page_title")
            placeholderExtraLabel.text =
                localization.getMessage("root_folder_view_empty_page_text")
            placeholderImage.setImageResource(2131231343)
        }
    }

    private fun observePremiumStatus() {
        // startWith makes the first value not supported, and distinctUntilChanged skips repeats.
        // The status only updates premiumStatus, so the menu shows a change the next time it is
        // prepared.
        secureShareFeature.observeStatus()
            .startWith(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { status ->
                    premiumStatus = status
                },
                RxUtils.LOG_ERROR,
            )
    }

    // Shows the no-connection message when offline
    private fun ensureConnected(): Boolean {
        // Callers return early on false, so every guarded action does nothing offline apart from
        // showing the message.
        return displayManager.isConnectedOrToast(
            activity,
            localization.getMessage("no_connection_toast"),
        )
    }

    private fun trashFolder(folder: ItemEntry) {
        // Takes a single file-row entry and trashes it by id after confirmation, using the general
        // trash title.
        if (!ensureConnected()) return
        ServiceLocator.getDialogManager().createDialog(
            activity,
            localization.getMessage("open_item_trash_title"),
            localization.getIndexedMessage(
                "item_trash_expire_message",
                systemInformation.trashExpireTimeInDays.toInt(),
            ),
            localization.getMessage("open_item_trash_confirm"),
            Runnable { intents.onNext(TrashItemIntent(folder.id)) },
            localization.getMessage("open_item_trash_cancel"),
            null,
        )
    }

    private fun isPremiumFeatureActive(): Boolean {
        // Both active and activatable-by-promoted-plan count as active, so the secure-share items
        // show in either case.
        return premiumStatus == PremiumFeatureHookStatus.FeatureActive ||
            premiumStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
    }
    private fun createActionModeManager(): FoldersActionModeManager {
        // Eight positional callbacks for the action mode. Two of them send ExitMultiselectIntent;
        // the rest select all or run the selection handlers above.
        return FoldersActionModeManager(
            localization,
            { intents.onNext(ExitMultiselectIntent) },
            { intents.onNext(SelectAllIntent) },
            { intents.onNext(ExitMultiselectIntent) },
            { sendSelectedItems() },
            { showTrashDialog() },
            { moveSelectedFolders() },
            { deleteSelectedFolders() },
            { shareSelectedFolders() },
        )
    }

    private fun createViewModel(): FoldersViewModel {
        // Runs only when no view model exists for this fragment. Search uses EmptyFolderSearch,
        // and the second constructor argument is the customization's maximum selectable item
        // count.
        val repository = FoldersViewRepository(
            FolderSearch.EmptyFolderSearch,
            DefaultFileDeleter(),
            DefaultFileDownloader(),
            AppFactory.createMediaSapi(),
            AppFactory.getFolderClient(),
            ServerCaps.fromController(Controller.getInstance()),
        )
        val pageSize = AppFactory.getCustomization().maxSelectableItemsCount
        return FoldersViewModel(repository, pageSize)
    }

    // ---- View visibility helpers ----

    private fun hideAllViews() {
        // Uses GONE rather than INVISIBLE, so hidden panels take no layout space.
        binding.recyclerView.visibility = visibilityFor(false)
        binding.progress.visibility = visibilityFor(false)
        binding.emptySubfolderView.visibility = visibilityFor(false)
        binding.emptyRootView.root.visibility = visibilityFor(false)
        binding.noConnectionView.root.visibility = visibilityFor(false)
    }

    /**
     * Maps to VISIBLE or GONE, never INVISIBLE.
     */
    fun visibilityFor(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    // ---- Dialog helpers ----

    private fun buildLimitErrorMessage(): String {
        val moveLimit = systemInformation.foldersMoveUpdatesLimit
        val deleteLimit = systemInformation.foldersSoftDeleteUpdatesLimit
        // A zero for either limit falls back to the message without numbers. Example: move limit
        // 500 and delete limit 200 put 200 in \${FOLDER_DELETE_LIMIT} and 500 in
        // \${FOLDER_MOVE_LIMIT}.
        if (moveLimit == 0L || deleteLimit == 0L) {
            return localization.getMessage("folder_something_went_select_less_items")
        }
        return localization.getMessage("folder_something_went_select_less_items_with_limits")
            .replace("\${FOLDER_DELETE_LIMIT}", deleteLimit.toString())
            .replace("\${FOLDER_MOVE_LIMIT}", moveLimit.toString())
    }

    companion object {
        /**
         * Argument key that loadRootFolder reads.
         */
        private const val EXTRA_ROOT_FOLDER_ID = "EXTRA_ROOT_FOLDER_ID"
        /**
         * Bundle key for the move selection, written in onSaveInstanceState and read in
         * onViewStateRestored.
         */
        private const val KEY_SELECTED_GUIDS = "selectedGuids"

        /**
         * Factory that builds a [FoldersFragment] pre-loaded with [EXTRA_ROOT_FOLDER_ID].
         */
        fun newInstance(rootFolderId: String): FoldersFragment =
            FoldersFragment().apply {
                // Fragment arguments survive recreation, so the chosen root folder is kept.
                arguments = Bundle().apply {
                    putString(EXTRA_ROOT_FOLDER_ID, rootFolderId)
                }
            }
    }
}
