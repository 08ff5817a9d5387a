/*
 * The aliases add no types of their own. An is check on an alias tests its action class, and
 * subclasses of that class match too.
 */
package com.gallavio.folders

/*
 * The folders screen's intents are the FolderAction subtypes; these are the names the screen uses.
 * The four intents without an action of their own are declared here.
 */
typealias FoldersIntent = FolderAction

typealias AddItemsToFolderIntent = FileGuidsTagAction
typealias ConnectivityChangedIntent = ToggleAction
typealias CreateFolderIntent = CreateFolderAction
typealias DeleteCurrentFolderLinkIntent = UnshareAllAction
typealias DeleteFolderIntent = DeleteFolderAction
typealias DeleteFolderLinkIntent = ShareFolderAction
typealias DownloadItemsIntent = FilesSharingAction
typealias ExitMultiselectIntent = CancelAction
typealias LoadFolderIntent = OpenFolderAction
typealias LoadRootFolderIntent = ResetAction
typealias MoveFolderToTrashIntent = FolderGuidAction
typealias MoveItemsIntent = MoveFilesAction
typealias NavigateBackIntent = BackAction
typealias NavigateToPathIntent = FolderPathAction
typealias OpenFolderIntent = FolderEntryAction
typealias RefreshFolderIntent = RefreshAction
typealias RemoveItemsFromFolderIntent = FileGuidsAction
typealias RenameFolderEntryIntent = FolderUpdateAction
typealias RenameFolderIntent = RenameFolderAction
typealias SelectAllIntent = SelectAllAction
typealias ToggleFolderSelectionIntent = FolderSelectAction
typealias ToggleItemSelectionIntent = FileMediaTypeAction
typealias TrashItemIntent = FileGuidAction

/**
 * These four are single objects with no data, so there is one instance of each and a when branch
 * matches it with is.
 */
object EnterMultiselectIntent : FolderAction()

object ShareCurrentFolderLinkIntent : FolderAction()

object TrashCurrentFolderIntent : FolderAction()

object TrashSelectedItemsIntent : FolderAction()
