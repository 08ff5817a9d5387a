package com.gallavio.client.controller;

import app.platform.ServiceLocator;
import app.screen.ScreenNavigator;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.LogUtils;
import messages.MessageLookup;
import ui.HeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class is a controller for the file and folder browser. It can display a
 * list of files and directories and optionally allow to select one or more
 * file of the allowed types.
 *
 * The main features of this class are:
 * -Display list of files and directories
 * -Navigate folders
 * -Show current path
 * -Select/deselect files
 * -Notification that the view must be refreshed
 *
 * Some methods must be implemented to adapt the class to a specific use:
 * -listFiles(): lists all the files in the current directory
 * -notifyChanged(): notifies that the selection has changed
 * -reload(): reload the list of files for the current folder
 *
 * Other methods can be overwritten to change the behavior of the file browser:
 * -onUnselectableFile(): method called when a file cannot be selected
 * -isSelectable(): method to check if a file can be selected
 * -getDisplayName(): method to set the name used for a file in the view
 */
public abstract class FileBrowserViewController {

    /** Controller associated with this view */
    protected final Controller controller;
    /** Localization strings */
    protected final MessageLookup strings;
    /** Customization object */
    protected final Customization customization;
    /** Progress screen controller */
    protected final ScreenNavigator progressNotifier;

    /** Filesystem root */
    private final File rootFolder = new File("/");
    /** List of volumes that are storage paths */
    private final List<File> storageRoots;
    /** Root of the primary storage volume */
    private final File primaryRoot;
    /** List of selected files */
    private final List<File> selectedFiles = new ArrayList<File>();
    /** Current folder */
    private File currentFolder;
    /** Folder to open on view start */
    private File preferredFolder = null;
    /** File mapper for filtering and names */
    private FileMapper fileMapper;

    private final HeaderView browserController;

    /**
     * Storage roots are filled before primaryRoot is computed. Both come from overridable methods
     * called in the constructor, which run before a subclass's own fields are initialised.
     */
    public FileBrowserViewController(HeaderView browserController, Controller controller) {
        this.browserController = browserController;
        this.controller = controller;

        strings = controller.getSourceManager();
        customization = controller.getCustomization();
        progressNotifier = controller.getSyncManager();

        storageRoots = new ArrayList<>();

        // populate the list and search for primary root
        addStorageRoots(storageRoots);
        primaryRoot = getDefaultFolder();
    }

    /**
     * @param file A file
     * @return true if the given file is the primary volume path
     */
    private boolean isPrimaryRoot(File file) {
        // Uses equals, so any File with the same path matches.
        return file != null && file.equals(primaryRoot);
    }

    /**
     * @param file A file
     * @return true if the given file is the root
     */
    private boolean isRootFolder(File file) {
        // Uses identity: only the rootFolder instance matches, not another new File("/").
        // computeChildren relies on the same instance check.
        return file != null && file == rootFolder;
    }

    /**
     * @param file A file
     * @return true if the given file is a storage root
     */
    private boolean isStorageRoot(File file) {
        return file != null && storageRoots.contains(file);
    }

    /**
     * @param file A file
     * @return true if the given file is the only storage root
     */
    private boolean isOnlyStorageRoot(File file) {
        // True only when exactly one storage root exists and the file is that root; back handling
        // then leaves the view.
        return file != null && storageRoots.contains(file) && storageRoots.size() == 1;
    }

    /**
     * Opens a folder and refreshes the view
     *
     * @param folder The folder to open
     */
    private void openFolder(File folder) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Opening folder: " + folder.getPath());
        }
        currentFolder = folder;
        reloadView();
    }

    /**
     * Opens the root folder and refreshes the view
     */
    private void openRootFolder() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Opening root folder");
        }
        // open the only storage root directly
        if (storageRoots.size() == 1) {
            // With a single storage root the root listing is skipped and that volume opens
            // directly.
            openFolder(storageRoots.get(0));
        } else {
            openFolder(rootFolder);
        }
    }

    /**
     * Opens the parent folder and refreshes the view
     */
    private void openParentFolder() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Opening up folder");
        }
        openFolder(currentFolder.getParentFile());
    }

    /**
     * compare two names given as File objects
     */
    private boolean compareNames(File first, File second) {
        // Strictly less than, so names equal ignoring case give false and the new item goes after
        // existing ones of that name.
        return first.getName().compareToIgnoreCase(second.getName()) < 0;
    }

    /**
     * @return The current path
     */
    private String getCurrentPath() {
        return currentFolder.getPath();
    }

    /**
     * map a file with the configured file mapper and return null or the copy of
     * the file if the file mapping was successful
     *
     * @param file A file
     * @return The mapped file or null
     */
    private File mapFile(File file) {
        File mappedFile = file;

        if (fileMapper != null) {
            mappedFile = fileMapper.map(file);
        }
        return mappedFile;
    }

    /**
     * Finds the correct index in the list to avoid insertion sort. Directories
     * always come first and are sorted by name, then all files are added with
     * the same order.
     *
     * @param insert The file to be added
     * @param siblings The current list of files in the folder
     * @return The insertion index
     */
    private int findInsertIndex(final File insert, final List<File> siblings) {
        // Keeps children sorted as each is added: directories by name first, then files by name.
        // With [docs/, a.txt, c.txt], b.txt gets index 2 and pics/ gets index 1.
        int insertIndex;

        // select the corresponding algorithm
        if (insert.isDirectory()) {
            insertIndex = findDirectoryIndex(insert, siblings);
        } else {
            insertIndex = findFileIndex(insert, siblings);
        }

        return insertIndex;
    }

    /**
     * Finds the correct index for a directory in the list. Directories always
     * come first before files. In case multiple directories are
     * listed, they are sorted alphabetically.
     *
     * @param insert The directory to be added
     * @param siblings The current list of items in the folder
     * @return The insertion index
     */
    private int findDirectoryIndex(final File insert, final List<File> siblings) {
        // Assumes siblings already list all directories before any file.
        for (int index = 0; index < siblings.size(); index++) {
            File sibling = siblings.get(index);
            if (!sibling.isDirectory()) {
                // reached the first file -> insert here
                return index;
            } else {
                if (compareNames(insert, sibling)) {
                    // found first directory of bigger alphabetical ordering -> insert here
                    return index;
                }
            }
        }
        // insert as first file
        return siblings.size();
    }

    /**
     * Finds the correct index for a regular file in the list. Files are sorted
     * by name, ignoring case.
     *
     * @param insert The file to be added
     * @param items The current list of items in the folder
     * @return The insertion index
     */
    private int findFileIndex(final File insert, final List<File> items) {
        for (int index = 0; index < items.size(); index++) {
            File sibling = items.get(index);
            if (!sibling.isDirectory() && compareNames(insert, sibling)) {
                // insert into first file of bigger alphabetical ordering
                return index;
            }
        }
        // insert as last file
        return items.size();
    }


    /**
     * List all the files in the current folder
     *
     * @return The array of files
     */
    public File[] listCurrentFiles() {
        // Never returns null: a null current folder, or File.listFiles returning null for a
        // non-directory or an I/O error, gives an empty array.
        if (currentFolder == null) {
            return new File[0];
        }
        File[] files = currentFolder.listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * @return The current folder
     */
    public File getCurrentFolder() {
        return currentFolder;
    }


    // To be extended

    /**
     * Return a suggested default folder to browse.
     *
     * @return A file handle for the default first folder.
     */
    protected File getDefaultFolder() {
        return new File(ServiceLocator.getDeviceInfo().getStoragePath());
    }

    /**
     * Lists the files in the current folder
     *
     * @return A list of files in the current folder
     */
    protected abstract List<File> listFiles();

    /**
     * @return The number of selectable files in the current folder
     */
    protected int countSelectableFiles() {
        // Directories never count, even when isSelectable accepts them.
        int selectableFileCount = 0;
        for (File file : listFiles()) {
            if (!file.isDirectory() && isSelectable(file)) {
                selectableFileCount++;
            }
        }
        return selectableFileCount;
    }


    // To be used

    /**
     * @return The list of selected files
     */
    protected List<File> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Adds or remove the file from the selection depending on the current state
     *
     * @param file The file to be toggled
     */
    protected void toggleFile(File file) {
        // A selected file is always deselected. An unselectable one only triggers the callback,
        // and the selection stays unchanged.
        if (isSelected(file)) {
            deselectFile(file);
        } else if (isSelectable(file)) {
            addSelectedFile(file);
        } else {
            onUnselectableFile(file);
        }
    }

    /**
     * Initializes and show the view
     */
    public void initView() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Init view");
        }

        browserController.setEmptyText(getEmptyText());

        // The preferred folder is used only if it still exists; otherwise browsing starts at the
        // root.
        if (preferredFolder != null && preferredFolder.exists()) {
            openFolder(preferredFolder);
        } else {
            openRootFolder();
        }
    }

    /**
     * @param file The file to check
     * @return same as contains(file)
     */
    protected boolean isSelected(File file) {
        return selectedFiles.contains(file);
    }

    /**
     * Callback method to select the given file
     *
     * @param file The selected file
     */
    public void selectFile(File file) {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "File selected: " + file.getPath());
        }
        // Opening a directory first drops the whole selection, so a selection never spans folders.
        if (file.isDirectory()) {
            clearSelection();
            openFolder(file);
        } else {
            toggleFile(file);
        }
    }

    protected void reloadView() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Reloading view");
        }

        browserController.setPath(getCurrentPath());

        reload();
    }


    // Model update methods

    /**
     * Deselects a file, even if it is not in the current list
     *
     * @param file The file to be deselected
     */
    protected void deselectFile(File file) {
        // Removing a file that is not selected changes nothing, but listeners are still notified.
        selectedFiles.remove(file);
        refreshSelection();
    }

    /**
     * Selects all the files currently in the list and refreshes the view
     */
    protected void selectAllFiles() {
        // Every unselectable entry, directories included, triggers onUnselectableFile. Files
        // already selected are skipped, so no duplicates are added. One notification is sent even
        // if nothing was added.
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Selecting all files");
        }
        Vector<File> files = new Vector<File>();
        for (File file : listFiles()) {
            if (isSelectable(file)) {
                // only files that are not selected yet, directories are skipped
                if (!file.isDirectory() && !isSelected(file)) {
                    files.add(file);
                }
            } else {
                onUnselectableFile(file);
            }
        }
        addSelectedFiles(files);
    }

    protected void refreshSelection() {
        notifyChanged();
    }

    /**
     * Set the preferred folder to open. Must be called before initView().
     *
     * @param folder A file handle to a folder
     */
    protected void setPreferredFolder(File folder) {
        preferredFolder = folder;
    }


    /**
     * Set an optional handler to filter and replace files
     *
     * @param fileMapper Handler implementer
     */
    public void setFileMapper(FileMapper fileMapper) {
        this.fileMapper = fileMapper;
    }

    /**
     * Unselects all files
     */
    protected void clearSelection() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Unselecting all files");
        }
        removeAllSelected();
    }

    /**
     * Add a file to the selection
     *
     * @param file The file to be added
     */
    protected void addSelectedFile(File file) {
        // No duplicate check here; toggleFile calls this only after isSelected returned false.
        selectedFiles.add(file);
        refreshSelection();
    }

    /**
     * Add all files given to the selection
     *
     * @param files The files to be added
     */
    protected void addSelectedFiles(Vector<File> files) {
        selectedFiles.addAll(files);
        refreshSelection();
    }

    /**
     * Remove all selected files from the list and refreshes the view
     */
    protected void removeAllSelected() {
        selectedFiles.clear();
        refreshSelection();
    }

    /**
     * Handle back button, if possible move up one level.
     *
     * @return true if the application is supposed to switch back
     */
    public boolean onBackPressed() {
        if (LogUtils.isLoggable(3)) {
            LogUtils.trace("FileBrowserViewController", "Back button pressed");
        }
        // Back leaves the view at the root listing or at a single storage root. From one of
        // several storage roots it returns to the root listing; elsewhere it goes to the parent.
        if (isRootFolder(currentFolder) || isOnlyStorageRoot(currentFolder)) {
            // end view and return to previous view
            return false;
        }

        // stay on current view
        if (isStorageRoot(currentFolder)) {
            // open the root folder
            openRootFolder();
        } else {
            openParentFolder();
        }

        return true;
    }

    /**
     * Override this method to filter the files in the current folder
     *
     * @param file The file to filter
     * @return True if the file can be selected, otherwise false
     */
    protected boolean isSelectable(File file) {
        return true;
    }

    /**
     * Override this method to list only specific types of files. It is
     * recommended to show a popup to notify the user this file is not
     * selectable.
     *
     * @param file The not selectable file
     */
    protected void onUnselectableFile(File file) {
        // There is not action by default
    }

    /**
     * Notifies that the selection has been changed.
     */
    protected abstract void notifyChanged();

    /**
     * Reload the current list of items for the current folder
     */
    protected abstract void reload();

    /**
     * @return The current list of files directly in the current folder and the
     *         expected insertion order. Filter and list storage roots when
     *         applicable and possible.
     */
    protected List<File> computeChildren() {
        if (LogUtils.isLoggable(3) && currentFolder != null && currentFolder.getPath() != null) {
            LogUtils.trace("FileBrowserViewController", "Computing children for current parent folder: " + currentFolder.getPath());
        }

        // filesystem root acts as fake folder to list storage roots
        if (currentFolder == rootFolder) {
            // Returns the storageRoots field itself, not a copy.
            return storageRoots;
        }

        final List<File> children = new ArrayList<File>();

        File[] childFiles = listCurrentFiles();

        // iterate through files
        for (File childFile : childFiles) {
            // Hidden and unreadable entries are skipped.
            if (childFile.isHidden() || !childFile.canRead()) {
                // ignore unreadable and invisible files
                continue;
            }

            // A mapper returning null hides the file; without a mapper every entry passes
            // unchanged.
            File mappedFile = mapFile(childFile);
            if (mappedFile != null) {
                int insertIndex = findInsertIndex(mappedFile, children);
                children.add(insertIndex, mappedFile);
            }
        }
        return children;
    }

    /**
     * @return The placeholder text for an empty folder.
     */
    protected String getEmptyText() {
        // overwrite this method if you want to change this string
        return strings.getString("file_browser_empty_text_default");
    }

    /**
     * Returns the name that should be displayed for the given file.
     * Storage roots are displayed with a name instead of the
     * folder name.
     *
     * @param file A file
     * @return The name to display
     */
    protected String getDisplayName(File file) {
        // The primary root gets its own label; every other storage root shares the secondary
        // label.
        if (isStorageRoot(file)) {
            // special case for storage roots
            if (isPrimaryRoot(file)) {
                return strings.getString("files_selective_upload_primary_storage_name");
            } else {
                return strings.getString("files_selective_upload_secondary_storage_name");
            }
        } else {
            return file.getName();
        }
    }

    /**
     * Called from the constructor; roots keep the order returned by getMountPoints.
     */
    protected void addStorageRoots(List<File> storageRoots) {
        for (String mount : ServiceLocator.getUtils().getStorageRoots()) {
            storageRoots.add(new File(mount));
        }
    }
}
