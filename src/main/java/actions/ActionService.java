package actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageEditorController;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media4.ShareController;
import app.media4.TransferManager;

/**
 * Runs the actions the editors and menus offer on media entities (select, delete, share, save a
 * story under a title, download) and reports each result to its listener. Action ids: 1 select, 2 delete,
 * 4 download, 8 share.
 */
public class ActionService {

    public interface ActionListener {
        void onActionComplete(ActionService actionService, int action, String title, List<MediaEntity> skippedSelection,
                              List<MediaEntity> successfullySaved, List<MediaEntity> ambiguous, List<Exception> exceptions);
    }

    public interface RealTimesCompletionListener {
        void onRealTimesComplete(RealTimesGroup source, RealTimesGroup dest, Exception e);
    }

    private static ActionService instance;

    private final Context context;
    private final Selection selection = new Selection();

    private ActionService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new ActionService(context);
        }
    }

    public static synchronized ActionService getInstance() {
        return instance;
    }

    public boolean canSelect(MediaEntity entity) {
        return entity != null && !selection.contains(entity);
    }

    /** Only entities kept on this device (a local item, or a group) can be deleted. */
    public boolean canDelete(MediaEntity entity) {
        if (entity instanceof MediaItem) {
            return ((MediaItem) entity).isLocalFile();
        }
        return entity != null;
    }

    /** Adds the entities to the service's selection. */
    public void select(Selection sel, ActionListener listener) {
        List<MediaEntity> added = new ArrayList<>();
        List<MediaEntity> skipped = new ArrayList<>();
        for (MediaEntity entity : sel.getEntities()) {
            if (canSelect(entity)) {
                selection.add(entity);
                added.add(entity);
            } else {
                skipped.add(entity);
            }
        }
        report(listener, 1, skipped, added, null);
    }

    /** Removes the entities from the media library, and the files of local items. */
    public void delete(Selection sel, ActionListener listener) {
        List<MediaEntity> deleted = new ArrayList<>();
        List<MediaEntity> skipped = new ArrayList<>();
        for (MediaEntity entity : sel.getEntities()) {
            if (!canDelete(entity)) {
                skipped.add(entity);
                continue;
            }
            if (entity instanceof MediaItem) {
                File file = ((MediaItem) entity).getAssetUrl().toFile();
                file.delete();
            }
            deleted.add(entity);
            selection.remove(entity);
        }
        MediaLibrary.getInstance().delete(deleted);
        report(listener, 2, skipped, deleted, null);
    }

    /**
     * Queues a transfer of each item to the device (the transfer manager runs it); an item on no
     * device is skipped.
     */
    public void download(Selection sel, Device device, ActionListener listener) {
        List<MediaEntity> queued = new ArrayList<>();
        List<MediaEntity> skipped = new ArrayList<>();
        for (MediaEntity entity : sel.getEntities()) {
            if (entity instanceof MediaItem && TransferManager.getInstance().createTransfer(device, (MediaItem) entity) != null) {
                queued.add(entity);
            } else {
                skipped.add(entity);
            }
        }
        report(listener, 4, skipped, queued, null);
    }

    /** Offers the item to the apps that take a shared picture or video. */
    public void shareItem(MediaItem item, MediaActionViewController listener) {
        List<Exception> errors = null;
        Activity activity = AppState.getInstance().getActivity();
        Set<MediaEntity> items = new HashSet<>();
        items.add(item);
        try {
            ShareController.shareItems(items, activity);
        } catch (RuntimeException e) {
            errors = Collections.<Exception>singletonList(e);
        }
        report(listener, 8, null, errors == null ? new ArrayList<MediaEntity>(items) : null, errors);
    }

    public boolean hasTitle(RealTimesGroup realTimes) {
        return IMPUtil.isNotEmpty(realTimes.getTitle());
    }

    /** Names the story and saves it to the media library. */
    public void saveWithTitle(RealTimesGroup realTimes, String title, RealTimesCompletionListener listener) {
        Exception error = null;
        try {
            realTimes.setTitle(title);
            MediaLibrary.getInstance().save(Collections.singletonList(realTimes), null);
        } catch (RuntimeException e) {
            error = e;
        }
        if (listener != null) {
            listener.onRealTimesComplete(realTimes, realTimes, error);
        }
    }

    /**
     * Opens the collage editor on a new ad hoc collage (group subtype 16) of the selection's items;
     * the handler hears how it ended.
     */
    public PhotoCollageEditorController presentPhotoCollageEditor(Selection selection,
                                                                  ViewController.PresentationCompletionHandler handler) {
        List<MediaItem> items = new ArrayList<>();
        for (MediaEntity entity : selection.getEntities()) {
            if (entity instanceof MediaItem) {
                items.add((MediaItem) entity);
            }
        }
        PhotoCollageEditorController editor = new PhotoCollageEditorController();
        editor.setCollage(new PhotoCollage(items, 16));
        editor.showModal(handler);
        return editor;
    }

    /** Opens the item in an app that edits pictures or videos. */
    public void perform(MediaItem item, MediaActionViewController listener) {
        Activity activity = AppState.getInstance().getActivity();
        Intent edit = new Intent(Intent.ACTION_EDIT)
                .setDataAndType(item.getAssetUri(), item.isVideo() ? "video/*" : "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(edit, null));
    }

    private void report(ActionListener listener, int action, List<MediaEntity> skipped, List<MediaEntity> done,
                        List<Exception> errors) {
        if (listener != null) {
            listener.onActionComplete(this, action, null, skipped, done, null, errors);
        }
    }
}
