package actions;

import android.app.Activity;
import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.media4.ShareController;

/**
 * Runs the actions the editors and menus offer on media entities (select, delete, share, save a
 * story under a title) and reports each result to its listener. Action ids: 1 select, 2 delete,
 * 8 share.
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

    private void report(ActionListener listener, int action, List<MediaEntity> skipped, List<MediaEntity> done,
                        List<Exception> errors) {
        if (listener != null) {
            listener.onActionComplete(this, action, null, skipped, done, null, errors);
        }
    }
}
