/*
 * Adapts an activity so it serves as a montage's context, view and player owner.
 */
package providers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.altarel.realtimes.StoryPlayer;

/**
 * A montage played from an activity; its content view is the screen's view.
 */
public class ActivityContextProvider implements ContextProvider {
    private final Activity activity;

    public ActivityContextProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public View getView() {
        // android.R.id.content is the window's container for the content view, so this returns
        // that frame rather than the layout placed in it.
        return activity.findViewById(android.R.id.content);
    }

    @Override
    public StoryPlayer createPlayer(StoryPlayer.PlaybackCompletionHandler handler) {
        return new StoryPlayer(activity, handler);
    }
}
