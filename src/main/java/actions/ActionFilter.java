package actions;

import com.altarel.IMP.medialibrary.MediaEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * The set of action ids a menu may offer. Ids: 1 select, 2 delete, 13 resume a transfer,
 * 36 custom action, 37 save a story, 38 name a story.
 */
public class ActionFilter {

    private final Set<Integer> actions = new HashSet<>();

    public ActionFilter() {
    }

    public ActionFilter(ActionFilter other) {
        actions.addAll(other.actions);
    }

    /** The actions the menu offers for the entity's kind. */
    public static ActionFilter forEntity(MediaEntity entity) {
        ActionFilter filter = new ActionFilter();
        if (entity.isVideo() || entity.isPhoto()) {
            filter.enable(1, 2, 13);
        } else if (entity.isEventGroup() || entity.isAlbum()) {
            filter.enable(1, 2);
        } else if (entity.isVideoStory()) {
            filter.enable(1, 37, 38);
        }
        return filter;
    }

    private void enable(int... ids) {
        for (int id : ids) {
            actions.add(id);
        }
    }

    public void add(ActionFilter other) {
        actions.addAll(other.actions);
    }

    public void remove(int action) {
        actions.remove(action);
    }

    public boolean isEnabled(int action) {
        return actions.contains(action);
    }
}
