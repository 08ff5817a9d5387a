/*
 * Lists local files that may be imported into a documents account and imports the user's
 * selection. The constructor installs SelectedFileFilter as the file mapper, so a listed file is
 * kept only if its extension is not claimed by another visible registered source and it has no
 * record in the account's metadata table. Selection changes drive the action mode of
 * AndroidSelectiveUploadScreen: selectFile turns the mode on or off when the selected count
 * crosses zero, and refreshSelection and onFilesLoaded refresh the title and the
 * select-all/select-none menu items. uploadSelectedItems passes the selected files to
 * LocalItemHandler for import, and several TransferJobControl methods return fixed values.
 */
package com.gallavio.android.controller;

import android.view.Menu;

import app.files.DocumentsSource;
import app.mediametadata.MediaMetadataUtils;
import app.screen.MenuView;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.fragments.FileBrowserFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FileMapper;
import com.gallavio.client.controller.TransferJobControl;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.Observable;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SelectiveUploadViewController extends FileBrowserViewController
                                           implements TransferJobControl {
    /**
     * The sync source fetched from the connector in the constructor; the metadata lookups and the
     * import target this account.
     */
    private final DocumentsSource account;
    private final LocalItemHandler localItemHandler;

    public SelectiveUploadViewController(FileBrowserFragment fragment, Controller controller) {
        super(fragment, controller);
        // Installed before anything else so the mapper is in place for every file that gets
        // listed.
        setFileMapper(new SelectedFileFilter());

        account = (DocumentsSource)controller.getConnector().getSyncSource(256);
        localItemHandler = new LocalItemHandler(account, fragment.getContext());

        configureScreen();
    }

    private void showMaxSizeWarning() {
        // The account name is passed in case the message needs a fallback, and the ${MAX_SIZE}
        // placeholder is then filled with the configured upload limit, formatted with the
        // localized KB, MB and GB labels.
        String message = strings.getMessageWithFallback("multiselect_cannot_select_for_size", account.getName());

        String KB      = strings.getString("accountsettings_unitsKB");
        String MB      = strings.getString("accountsettings_unitsMB");
        String GB      = strings.getString("accountsettings_unitsGB");
        String maxSize = StringUtils.formatSize(customization.getUploadMaxFileSize(), KB, MB, GB);

        message = StringUtils.replaceAll(message, "${MAX_SIZE}", maxSize);

        progressNotifier.showToast(getScreen(), message);
    }

    private void updateActionBarTitle() {
        // A non-null action mode means selection mode is on: its title shows the selection count,
        // otherwise the support action bar shows the plain prompt.
        androidx.appcompat.view.ActionMode actionMode = ((AndroidSelectiveUploadScreen)getScreen()).getActionMode();

        if (actionMode != null) {
            // Selection mode is active. Use the selection title.
            actionMode.setTitle(getSelectionTitle());
        } else {
            ((AndroidSelectiveUploadScreen)getScreen()).getSupportActionBar()
                    .setTitle(strings.getString("actionbar_select_items"));
        }
    }

    private void updateMenuItems() {
        androidx.appcompat.view.ActionMode actionMode = ((AndroidSelectiveUploadScreen)getScreen()).getActionMode();
        // The select-all and select-none items live in the action mode's menu, so there is nothing
        // to update outside selection mode.
        if (actionMode == null) {
            return;
        }

        Menu menu = actionMode.getMenu();
        if (menu == null) {
            return;
        }

        // Only selected files in the current listing are counted. For example, with 5 selectable
        // files, 3 selected shows "select all", 5 shows "select none", and any other count shows
        // "select all".
        int selected = countSelectedInList();
        if (selected < countSelectableFiles()) {
            menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
            menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
            menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
        } else if (selected == countSelectableFiles()) {
            menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
            menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
            menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
        } else {
            menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
            menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
            menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
        }
    }

    private String getSelectionTitle() {
        // With 3 selected files, the ${N} placeholder becomes "3"; with none, the plain prompt is
        // returned.
        int size = getSelectedCount();
        if (size > 0) {
            String text  = strings.getString("actionbar_items_selected");
            String value = String.valueOf(size);
            return StringUtils.replaceAll(text, "${N}", value);
        } else {
            return strings.getString("actionbar_select_items");
        }
    }

    private void updateSelectionMode(boolean enabled) {
        ((AndroidSelectiveUploadScreen)getScreen()).setActionModeEnabled(enabled);
    }

    private StorageRecord findStorageItem(File localFile) {
        // Returns null when the account's metadata table has no record for the file.
        return MediaMetadataUtils.findItemByLocalFile(localFile, account.getMetadataTable());
    }

    /**
     * Hides the progress spinner of the fragment's screen.
     */
    private void configureScreen() {
        // Any other kind of screen is left unchanged.
        if (fragment.getResult() instanceof MenuView) {
            MenuView screen = (MenuView) fragment.getResult();
            screen.setProgressVisible(false);
        }
    }

    private boolean isTooLarge(File file) {
        // The limit comes from the account's configuration; a file is too large only when its
        // length is strictly greater than that limit.
        long maxFileSizeLimit = account.getConfig().getMaxItemSize();
        return (file.length() > maxFileSizeLimit);
    }

    private int countSelectedInList() {
        int selectedInList = 0;

        // Each listed file is checked against the selected files, so selected files that are not
        // in the current listing are not counted.
        Iterator<File> iter = adapter.getFiles().iterator();
        while (iter.hasNext()) {
            if (getSelectedFiles().contains(iter.next())) {
                selectedInList++;
            }
        }
        return selectedInList;
    }

    @Override
    protected void onUnselectableFile(File file) {
        // Only an oversize file triggers the warning; a file that cannot be selected for any other
        // reason is passed over silently.
        if (isTooLarge(file)) {
            showMaxSizeWarning();
        }
    }

    @Override
    protected boolean isSelectable(File file) {
        return super.isSelectable(file);
    }

    @Override
    public void selectFile(File file) {
        // The action mode is read before the selection changes so the state afterwards can be
        // compared with it.
        androidx.appcompat.view.ActionMode actionMode = ((AndroidSelectiveUploadScreen)getScreen()).getActionMode();
        boolean selectionMode = (actionMode != null);

        super.selectFile(file);

        // If the selection mode changed then handle the action bar title.
        selectionMode = getSelectedCount() > 0;
        // Fires only on a transition: the first selection turns the action mode on and retitles
        // it, and removing the last selection turns it off; other changes leave the title to
        // refreshSelection.
        boolean selectionModeChanged = (selectionMode != (actionMode != null));
        if (selectionModeChanged) {
            updateSelectionMode(selectionMode);
            updateActionBarTitle();
        }
    }

    @Override
    protected void refreshSelection() {
        // The superclass runs first so the counts used below already reflect the new selection.
        super.refreshSelection();

        // Update the title and the menu items.
        updateMenuItems();
        updateActionBarTitle();

        // Makes the activity rebuild its options menu so it matches the new selection.
        fragment.requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void exitSearch() {
        // Not used.
    }

    @Override
    public Vector<Long> getSelectedIdsVector() {
        // Selection is kept as File objects rather than ids, so the id vector is empty, matching
        // getSelectedIdsCount returning 0.
        return new Vector<Long>(0);
    }

    @Override
    public int getSelectedCount() {
        return getSelectedFiles().size();
    }

    /**
     * NoOp.
     */
    @Override
    public boolean isCancelled() {
        // NOOP
        return false;
    }

    /**
     * Imports the selected files, forced if requested, otherwise as a manual operation.
     */
    @Override
    public void uploadSelectedItems(boolean forced) {
        LocalItemHandler.OperationType operation;
        // A forced request becomes a Forced import; anything else is Manual.
        operation = (forced ? LocalItemHandler.OperationType.Forced : LocalItemHandler.OperationType.Manual);
        // The import runs as an observable; its result goes to the empty onSyncComplete and any
        // error is logged through RxUtils.LOG_ERROR.
        localItemHandler.importFiles(getSelectedFiles(),
                                     operation,
                                     LocalItemHandler.getDefaultTransformer()).subscribe(files -> {
            onSyncComplete(files);
        }, RxUtils.LOG_ERROR);
    }

    /**
     * NoOp.
     */
    @Override
    public boolean hasSearchFilter() {
        // NOOP
        return false;
    }

    /**
     * NoOp.
     */
    @Override
    public boolean isActive() {
        // NOOP
        return false;
    }

    /**
     * Tells whether all the selectable files are selected.
     */
    @Override
    public boolean areAllSelected() {
        // Compares all selected files, including any outside the current listing, with the
        // selectable count.
        return getSelectedCount() == countSelectableFiles();
    }

    /**
     * Switches the selection mode of the screen.
     */
    @Override
    public void setMultiSelectEnabled(boolean enabled) {
        AndroidSelectiveUploadScreen screen;
        screen = (AndroidSelectiveUploadScreen)fragment.getResult();
        // Casts the fragment's result directly, so it must be an AndroidSelectiveUploadScreen.
        screen.setActionModeEnabled(enabled);
    }

    @Override
    public int getSelectedIdsCount() {
        return 0;
    }

    /**
     * Clears the selection and leaves the selection mode.
     */
    @Override
    public void deselectAll() {
        // The selection is cleared first, then selection mode is left.
        clearSelection();
        updateSelectionMode(false);
    }

    /**
     * Marks all items as selected
     */
    @Override
    public void selectAllItems() {
        selectAllFiles();
    }

    @Override
    protected String getEmptyText() {
        return strings.getString("source_placeholder_selective_upload_files_text");
    }

    @Override
    protected void onFilesLoaded() {
        super.onFilesLoaded();
        updateMenuItems();
        updateActionBarTitle();

        fragment.requireActivity().invalidateOptionsMenu();
    }

    public boolean hasItems() {
        return countSelectableFiles() > 0;
    }

    @Override
    public long getLargestSelectedItemSize() {
        // Takes the largest length, starting from 0, so an empty selection yields 0. fromIterable
        // emits synchronously, so blockingGet returns at once on the calling thread.
        return (Long) Observable.fromIterable(getSelectedFiles())
                                                 .map(File::length)
                                                 .reduce(Long.valueOf(0L), Math::max)
                                                 .blockingGet();
    }

    public boolean hasUnselectedFiles() {
        // Uses the count within the current listing, so selected files outside it have no effect.
        return countSelectableFiles() != countSelectedInList();
    }

    private class SelectedFileFilter implements FileMapper {

        /**
         * Null until the first extension check, which builds and caches the set; later changes to
         * the registered sources are not picked up.
         */
        private Vector<String> excludedExtensions = null;

        private void loadExcludedExtensions() {
            // Must run after the vector is created, because each extension is added to it
            // directly.
            Enumeration<AbstractSource> sources = controller.getConnector().getRegisteredSources();
            while (sources.hasMoreElements()) {
                AbstractSource source = sources.nextElement();

                // Extensions of every other visible source are excluded, so files those sources
                // handle are not listed; the cast requires each such source's sync source to be a
                // GallavioMediaSyncSource.
                if (source != account && source.isVisible())  {
                    GallavioMediaSyncSource mediaSource;
                    mediaSource = (GallavioMediaSyncSource) source.getSyncSource();

                    for (String extension : mediaSource.getFileExtensions()) {
                        if (!excludedExtensions.contains(extension)) {
                            excludedExtensions.add(extension);
                        }
                    }
                }
            }
        }

        private boolean isStored(File f) {
            return (findStorageItem(f) != null);
        }

        private boolean isAllowedExtension(final String extension) {
            if (excludedExtensions == null) {
                // Created before loading because loadExcludedExtensions adds to this vector.
                excludedExtensions = new Vector<String>();
                loadExcludedExtensions();
            }
            // The extension is lowercased before it is looked up.
            return !excludedExtensions.contains(extension.toLowerCase());
        }

        private boolean hasSupportedExtension(File f) {
            // Example: "photo.JPG" gives position 6 and extension "JPG", which is checked as
            // "jpg"; ".nomedia", whose only dot comes first, gives position 1 and is rejected.
            int extensionPos = f.getName().lastIndexOf(".") + 1;
            if (extensionPos != 1) {
                return isAllowedExtension(f.getName().substring(extensionPos));
            }
            return false;
        }

        @Override
        public File map(File file) {
            // Returns the file to keep it in the listing, or null to leave it out.
            return (hasSupportedExtension(file) && !isStored(file)) ? file : null;
        }
    }

    /**
     * Empty completion callback for the import; the throws clause matches the callback type that
     * subscribe accepts.
     */
    private static void onSyncComplete(List files) throws Exception {
    }
}
