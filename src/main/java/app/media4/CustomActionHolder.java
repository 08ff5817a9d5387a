/*
 * Process-wide static slots for one editor action and one story action. Whatever set last is what
 * every later getter sees; each slot is null until set, with no locking.
 */
package app.media4;

import com.altarel.realtimes.EditorCustomAction;
import com.altarel.realtimes.StoryCustomAction;

public class CustomActionHolder {
    private static EditorCustomAction editorAction;
    private static StoryCustomAction storyAction;

    public static EditorCustomAction getEditorAction() {
        return editorAction;
    }

    public static void setEditorAction(EditorCustomAction editorAction) {
        CustomActionHolder.editorAction = editorAction;
    }

    public static void setStoryAction(StoryCustomAction storyAction) {
        CustomActionHolder.storyAction = storyAction;
    }

    public static StoryCustomAction getStoryAction() {
        return storyAction;
    }
}
