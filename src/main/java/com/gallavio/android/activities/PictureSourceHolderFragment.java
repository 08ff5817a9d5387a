package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import app.analytics.AnalyticsHolder;
import app.mediametadata.MediaMetadataUtils;
import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.LocaleContextWrapper;
import com.gallavio.client.controller.CastSessionController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.controller.SourceHolderController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.EditPictureFeature;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;

import schedulers.MainThreadScheduler;

import messages.MessageLookup;

import photoedit.PhotoEditorManager;

/**
 * Detail screen for a single picture. It adds the edit action, refuses HEIC items, and for items
 * that are not local runs the save action before opening the photo editor.
 */
public class PictureSourceHolderFragment extends SourceHolderFragment {
    /**
     * Holds the edit-feature subscriptions made in inflateBottomMenu; they are disposed in
     * onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by the preparing dialog's action. Once true, onPreparingDone no longer opens the editor.
     */
    private boolean editReady = false;
    /**
     * Id of the shown preparing dialog, or -1 when none is shown; cancelPreparing closes the
     * dialog by this id.
     */
    private int preparingTaskId = -1;

    /**
     * Fallback for extensions MimeTypeMap does not know. The value only has to contain "heic" so
     * that onEditClicked refuses the item.
     */
    private static final HashMap<String, String> extensionToMimeType = new HashMap<String, String>() {
        {
            put("heic", "heic");
        }
    };

    private void startPreparing() {
        ScreenNavigator sync = Controller.getInstance().getSyncManager();
        MessageLookup s = Controller.getInstance().getSourceManager();
        preparingTaskId = sync.showDialogWithAction((ScreenView) getActivity(), s.getString("picture_editing_preparing"), this::markEditReady);
    }

    private void showUnsupportedFormatError() {
        Toast.makeText(getContext(), getStringProvider().getString("editor_unsupported_format_error"), Toast.LENGTH_LONG).show();
    }

    private Context getEditContext() {
        return LocaleContextWrapper.wrapWithLocale(getContext());
    }

    /**
     * Derives a MIME type from the name's extension, ignoring case. "IMG.JPG" gives "jpg" and then
     * "image/jpeg". A name with no dot is taken whole as the extension. A trailing dot or a null
     * name gives null.
     */
    private String resolveMimeType(String name) {
        String mime = null;
        if (name != null) {
            String extenstion = name.substring(name.lastIndexOf(".") + 1);

            if (StringUtils.isNotEmpty(extenstion)) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extenstion.toLowerCase());

                if (mime == null) {
                    mime = extensionToMimeType.get(extenstion.toLowerCase());
                }
            }
        }

        return mime;
    }

    /**
     * Edit entry point. It stops with a logged message when hasNoForeignOrigin is false. The
     * stored "mime" field wins over the name-based guess.
     */
    private void onEditClicked() {
        Table table = getRefreshablePlugin().getActiveTable();
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), table);

        if (!MediaMetadataUtils.hasNoForeignOrigin(item)) {
            MessageLookup s2 = Controller.getInstance().getSourceManager();
            String message = s2.getString("picture_edit_unable_to_edit_message");
            Controller.getInstance().getSyncManager().postToast(message);
            return;
        }

        String mime = MediaMetadataUtils.getStringField("mime", item);
        if (mime == null) {
            mime = resolveMimeType(MediaMetadataUtils.getName(item));
        }

        // A null type is let through; only a type containing "heic" is refused, with a toast.
        if (mime != null && mime.contains("heic")) {
            showUnsupportedFormatError();
            return;
        }

        // Items that are not local go through runSaveAction first; local items open the editor at
        // once.
        if (!MediaMetadataUtils.isLocalItem(item)) {
            checkStoragePermissionThenEdit();
        } else {
            editPicture();
        }

        jitTips.recordTipsShown(JITTipsController.Tip.SOURCEHOLDER_FRAGMENT_EDIT);
    }

    /**
     * Opens the editor on the item's path, or on its URI when the path is null or empty.
     */
    private void editPicture() {
        Table table = getRefreshablePlugin().getActiveTable();
        StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), table);
        String path = item.getString(item.getColumnIndex("item_path"));
        if (StringUtils.isNullOrEmpty(path)) {
            path = item.getString(item.getColumnIndex("item_uri"));
        } else if (path.startsWith("/")) {
            path = "file://" + path;
        }

        // Neither a path nor a URI, so there is nothing to open.
        if(StringUtils.isNullOrEmpty(path)) {
            MessageLookup s2 = Controller.getInstance().getSourceManager();
            String message = s2.getString("picture_edit_unable_to_edit_message");
            Controller.getInstance().getSyncManager().postToast(message);
            return;
        }
        final String fpath = path;
        Log.debugLazy("PictureSourceHolderFragment", () -> PictureSourceHolderFragment.editingMessage(fpath));

        Uri uri = Uri.parse(path);

        Context editContext = getEditContext();
        logEditScreen();

        PhotoEditorManager.empty().openEditor(uri, this, editContext);
    }

    private void checkStoragePermissionThenEdit() {
        runSaveAction(
                this::prepareThenContinue,
                this::onPreparingDone,
                true, true);
    }

    /**
     * Closes the preparing dialog only if one is shown. It always resets the id to -1, so a second
     * call does nothing.
     */
    private void cancelPreparing() {
        if (preparingTaskId != -1) {
            Controller.getInstance().getSyncManager().closeProgressDialog((ScreenView) getActivity(), preparingTaskId);
        }
        preparingTaskId = -1;
    }

    private static String editingMessage(final String fpath) {
        return "Editing picture with path: " + fpath;
    }

    private void markEditReady() {
        editReady = true;
    }

    /**
     * Runs once the save action is done; the editor opens only while editReady is still false.
     */
    private void onPreparingDone() {
        cancelPreparing();
        if (!editReady) {
            editPicture();
        }
    }

    private void prepareThenContinue() {
        startPreparing();
        invalidateMenu();
    }

    private void logEditScreen() {
        AnalyticsHolder.monitor.trackScreen(getHostActivity(), ActivityName.EditPictureScreen, null);
    }

    @Override
    public SourceHolderController getItemController() {
        // Created on first use and reused afterwards.
        if (itemController == null)
            itemController = new CastSessionController(getActivity(), this,
                    getRefreshablePlugin(), getItemId2());

        return itemController;
    }

    @Override
    public void createBottomMenu(Menu menu, MenuInflater inflater) {
        // Family items skip the picture menu and get the family menu instead, added last.
        if (!isFamilyItem()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_bottom_picture, menu);
        }

        // The favorite state is tracked only when the inflated menu has that entry.
        if (menu.findItem(R.id.menuid_fragment_mark_favorite) != null) {
            this.menu = menu;

            hasFavoriteItem = true;
        }

        MenuItem editMenuItem = menu.findItem(R.id.menuid_fragment_edit);

        if (editMenuItem != null) {
            // Visibility is first set from the current flag, then kept in step with later changes
            // on the main thread.
            editMenuItem.setVisible(EditPictureFeature.getInstance().isEnabled());

            disposables.add(EditPictureFeature.getInstance()
                    .observeEnabled()
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(v -> editMenuItem.setVisible(v), RxUtils.LOG_ERROR));
        }

        if (isFamilyItem()) {
            inflater.inflate(R.menu.menu_sourceholderfragment_family_bottom, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4: result coming back from the photo editor
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            LabelActionsHandler labelActionsHandler = new LabelActionsHandler(this.getController(), getRefreshablePlugin(), (ScreenView) getHostActivity());
            Table table = getRefreshablePlugin().getActiveTable();
            StorageRecord item = MediaMetadataUtils.getItemByKey(getItemId2(), table);

            PhotoEditorManager
                    .create(getRefreshablePlugin())
                    .handleEditResult(data, getContext(), getLabelId(), labelActionsHandler, item);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isFamilyItem()) {
            inflater.inflate(R.menu.menu_singleitem_not_family_picture, menu);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuid_fragment_edit) {
            onEditClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
